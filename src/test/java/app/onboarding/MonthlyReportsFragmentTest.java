package app.onboarding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import eu.soltavia.R;
import eu.soltavia.TestUsers;
import eu.soltavia.activities.AtHome;
import eu.soltavia.activities.CreateReportActivity;
import eu.soltavia.activities.Home;
import eu.soltavia.activities.ReportActivity;
import eu.soltavia.server.StandInServer;
import eu.soltavia.utils.DateFormatProvider;
import eu.soltavia.utils.ReportsViewModel;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Reports from the trends tab. Robolectric's WebView loads no page, so the test fetches the page the report screen
 * loads and follows its save link as a tap would; the system's download manager is recorded, not run, so the test
 * fetches the PDF in its place, and the PDF renderer (android.graphics.pdf, native) cannot run on the JVM, so the PDF is
 * saved to Downloads but not shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthlyReportsFragmentTest {

    @Test
    public void privateReportForAChosenRangeIsCreatedListedAndOpened() throws Exception {
        StandInServer.start();
        Intent homeIntent = TestUsers.signIn();
        CareData.profile(704);
        CareData.puff(704, System.currentTimeMillis() - 40 * 86400000L, null);
        ActivityController<Home> home = Robolectric.buildActivity(Home.class, homeIntent).setup();
        View reports = openReports(home.get());
        assertEquals(View.VISIBLE, reports.findViewById(R.id.empty_state_layout).getVisibility());

        reports.findViewById(R.id.create_report_button).performClick();
        CreateReportActivity create = Robolectric.buildActivity(CreateReportActivity.class, CareData.nextStarted()).setup().get();
        CareData.idleFor(1000);
        String range = pickRangeEndingOnThe1st(create);
        create.findViewById(R.id.private_report_selection_layout).performClick();
        ReportActivity generating = generate(create);
        String page = page(generating);
        assertTrue(page, page.contains(range));
        String pdf = tapSaveLink(generating, page);
        assertTrue(pdf.endsWith(".pdf"));

        // back on Home, the list shows the new report, which opens its PDF
        home.pause().stop().restart().start().resume();
        CareData.idleFor(1000);
        RecyclerView months = reports.findViewById(R.id.monthly_reports_recycler_view);
        RecyclerView ofMonth = months.getChildAt(0).findViewById(R.id.reports_of_one_month_recycler_view);
        assertEquals(1, ofMonth.getAdapter().getItemCount());
        ofMonth.getChildAt(0).findViewById(R.id.view_report_button).performClick();
        ReportActivity opened = Robolectric.buildActivity(ReportActivity.class, CareData.nextStarted()).setup().get();
        assertEquals(pdf, downloadedUrl(opened));

        // once downloaded, the report is saved to the shared Downloads
        byte[] file = download(opened);
        opened.findViewById(R.id.download_button).performClick();
        assertEquals(opened.getString(R.string.report_successfully_downloaded), ShadowToast.getTextOfLatestToast());
        try (Cursor saved = opened.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Downloads._ID}, null, null, null)) {
            assertEquals(1, saved.getCount());
            saved.moveToFirst();
            try (InputStream in = opened.getContentResolver().openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved.getLong(0)))) {
                assertArrayEquals(file, in.readAllBytes());
            }
        }
    }

    @Test
    public void reportForAChosenDoctorNamesTheDoctor() throws Exception {
        StandInServer.start();
        Intent homeIntent = TestUsers.signIn();
        CareData.profile(705);
        ReportsViewModel doctors = new ReportsViewModel(ApplicationProvider.getApplicationContext());
        doctors.addDoctor("D1001", ok -> { });
        CareData.idleFor(500);
        doctors.addDoctor("D1002", ok -> { });
        CareData.idleFor(500);

        Home home = Robolectric.buildActivity(Home.class, homeIntent).setup().get();
        openReports(home).findViewById(R.id.create_report_button).performClick();
        CreateReportActivity create = Robolectric.buildActivity(CreateReportActivity.class, CareData.nextStarted()).setup().get();
        CareData.idleFor(1000);
        create.findViewById(R.id.doctor_report_selection_layout).performClick();
        RecyclerView list = create.findViewById(R.id.doctors_recycler_view);
        TestUsers.idle();
        assertEquals(2, list.getChildCount());
        AtHome.tap(list.getChildAt(1));
        String page = page(generate(create));
        assertTrue(page, page.contains("For: dr hab. Jan Kowalski"));
    }

    /** Home's trends tab, on reports; returns the reports view once loaded. */
    private static View openReports(Home home) {
        TestUsers.idle();
        home.findViewById(R.id.action_trends).performClick();
        TestUsers.idle();
        CareData.fragment(home, TrendsFragment.class).getView().findViewById(R.id.reports_button).performClick();
        CareData.idleFor(1000);
        return CareData.fragment(home, MonthlyReportsFragment.class).getView();
    }

    /** Taps the 1st of this month in the range picker, which sets the 90 days up to it; returns the range as the report prints it. */
    private static String pickRangeEndingOnThe1st(CreateReportActivity create) {
        create.findViewById(R.id.change_report_range_button).performClick();
        TestUsers.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        day(picker.findViewById(R.id.calendarView), "1").performClick();
        picker.findViewById(R.id.btnCalendarSet).performClick();
        TestUsers.idle();
        Calendar end = Calendar.getInstance();
        end.set(Calendar.DAY_OF_MONTH, 1);
        Calendar start = (Calendar) end.clone();
        start.add(Calendar.DAY_OF_MONTH, -89);
        DateFormat shown = DateFormatProvider.getDateFormat(Locale.getDefault());
        assertEquals(shown.format(start.getTime()), ((TextView) create.findViewById(R.id.date_from_text)).getText().toString());
        assertEquals(shown.format(end.getTime()), ((TextView) create.findViewById(R.id.date_to_text)).getText().toString());
        SimpleDateFormat printed = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return printed.format(start.getTime()) + " 00:00 - " + printed.format(end.getTime()) + " 23:59";
    }

    /** Taps generate; returns the report screen it opens, loading the report page. */
    private static ReportActivity generate(CreateReportActivity create) {
        create.findViewById(R.id.generate_button).performClick();
        CareData.idleFor(1000);
        Intent open = CareData.nextStarted();
        assertEquals(ReportActivity.class.getName(), open.getComponent().getClassName());
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, open).setup().get();
        assertEquals(open.getStringExtra("eu.soltavia.reportUrlExtra"), shadowOf((WebView) report.findViewById(R.id.report_generating_webview)).getLastLoadedUrl());
        return report;
    }

    /** The page the screen's web view loaded, from the server. */
    private static String page(ReportActivity report) throws Exception {
        String url = shadowOf((WebView) report.findViewById(R.id.report_generating_webview)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Taps the page's save link in the report screen; returns the URL of the download it asks for. */
    private static String tapSaveLink(ReportActivity report, String page) {
        String link = page.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
        WebView web = report.findViewById(R.id.report_generating_webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(link);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        }));
        CareData.idleFor(1000);
        return downloadedUrl(report);
    }

    /** The URL of the last download the screen asked for, checked to go to its own downloads folder. */
    private static String downloadedUrl(ReportActivity report) {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) report.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = downloads.getRequest(downloads.getRequestCount() - 1);
        assertTrue(shadowOf(request).getDestination().getPath().startsWith(report.getExternalFilesDir("Download").getPath()));
        return shadowOf(request).getUri().toString();
    }

    /** Does the download manager's part for the screen's last download: the file at its URL lands at its destination. */
    private static byte[] download(ReportActivity report) throws Exception {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) report.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(downloads.getRequestCount() - 1));
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            byte[] file = in.readAllBytes();
            Files.write(Paths.get(request.getDestination().getPath()), file);
            return file;
        }
    }

    /** The day view with the given label on the calendar's shown month (not on the months beside it). */
    private static View day(View v, String label) {
        if (v instanceof CheckedTextView && v.getGlobalVisibleRect(new Rect()) && label.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = day(((ViewGroup) v).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
