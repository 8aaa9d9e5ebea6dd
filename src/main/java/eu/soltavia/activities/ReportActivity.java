/*
 * Shows one report as a PDF, optionally after first driving a web page that generates it. The
 * activity reads the report URL, id and date from its intent. In generating mode, a
 * JavaScript-enabled WebView loads the page, and a navigation containing "getReport" triggers a
 * background lookup of the newest report, whose URL is handed to DownloadManager. A broadcast
 * receiver matches the finished download by id and renders the file. That file lives under
 * fileName in the app's external Downloads folder and is what viewing, sharing and saving all
 * read. Saving goes through MediaStore from Android 10 and through a permission-guarded copy to
 * the public Downloads folder before that.
 */
package eu.soltavia.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.user.IdentityProvider;
import com.amazonaws.mobile.user.signin.SignInManager;
import com.rajat.pdfviewer.PdfRendererView;

import app.form.AlertDialogBuilder;

import eu.soltavia.R;
import eu.soltavia.api.ReportsAPICalls;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.Report;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ReportActivity extends AppCompatActivity {
  private WebView reportWebView;
  private LinearLayout loadingLayout;
  private LinearLayout errorLayout;
  private FrameLayout pdfReaderLayout;
  private PdfRendererView pdfRendererView;
  /**
   * URL of the PDF download. It is replaced by the newest report's URL when the generating page
   * asks for it, and a null value makes enqueueDownload finish the activity.
   */
  private String reportUrl;
  /**
   * Name of the local PDF, the report id plus ".pdf", inside the app's external Downloads folder;
   * showPdf, shareReport and saveReportToDownloads all look the file up by this name.
   */
  private String fileName = null;
  private long reportDate = 0;
  /**
   * User-facing file name built from the report date with the pattern "dd.MM.yy HH.mm". It names
   * shared, saved and public copies, so two reports created in the same minute get the same name.
   */
  private String displayName = null;
  /**
   * Id returned by DownloadManager.enqueue; it stays null until a download starts, and the
   * receiver ignores completions with any other id.
   */
  private Long downloadId = null;
  /**
   * Set before the permission prompt or the app settings screen is shown, so the next onResume
   * retries the save if the permission has been granted.
   */
  private boolean waitingForPermission = false;

  private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
      // Only the id stored by enqueueDownload is handled; any other completion, including an
      // earlier download's, is ignored.
      if (downloadId == null || id != downloadId) return;

      DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
      DownloadManager.Query query = new DownloadManager.Query();
      query.setFilterById(id);

      // The status row is read back because the completion broadcast also arrives for failed
      // downloads; a null or empty cursor leaves the screen unchanged.
      try (Cursor cursor = downloadManager.query(query)) {
        if (cursor != null && cursor.moveToFirst()) {
          int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
          if (cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL) {
            showPdf();
          } else {
            // Any final status other than success hides every content view and shows only the
            // error layout.
            errorLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            reportWebView.setVisibility(View.GONE);
            pdfRendererView.setVisibility(View.GONE);
          }
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Edge-to-edge is enabled before super.onCreate so content is drawn under the system bars; the
    // insets listeners in initViews then add the margins back.
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);
    // Window features have to be requested before setContentView adds the content.
    supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN
    );
    setContentView(R.layout.activity_report);

    // Registered for the activity's whole lifetime and paired with the unregister in onDestroy, so
    // a download finishing while the activity is in the background still reaches showPdf.
    ContextCompat.registerReceiver(
        this,
        downloadCompleteReceiver,
        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
        ContextCompat.RECEIVER_EXPORTED
    );
    // initViews reads the intent and may start a download at once, so it runs after the receiver
    // is registered.
    initViews();
  }

  @Override
  protected void onDestroy() {
    unregisterReceiver(downloadCompleteReceiver);
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Runs when the permission prompt or the settings screen returns. The flag is cleared first so
    // one request leads to at most one retry, and a permission that is still denied just drops the
    // save.
    if(waitingForPermission){
      waitingForPermission = false;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
          PackageManager.PERMISSION_GRANTED) {
        saveReportToDownloads();
      }
    }
  }

  /**
   * Shares the downloaded PDF through a chooser. The file is first copied into the cache folder
   * under displayName, so recipients see the date-based name. A missing file, or a failure while
   * copying, building the URI or starting the chooser, only shows a toast.
   */
  private void shareReport() {
    File file = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
    if (!file.exists()) {
      Toast.makeText(this, getString(R.string.failed_to_share_the_report), Toast.LENGTH_SHORT).show();
      return;
    }
    try {
      File cacheFile = copyFileToCache(file);
      // The authority has to match the FileProvider declared for the app, with the cache folder
      // among its paths; otherwise getUriForFile throws IllegalArgumentException, which the catch
      // below turns into the failure toast.
      Uri uri = FileProvider.getUriForFile(this, "eu.soltavia.fileprovider", cacheFile);
      if (uri != null) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(shareIntent, getText(R.string.share_the_report));
        // Besides the flag on the share intent, read access is granted explicitly to every package
        // that resolves for the chooser.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
          grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivity(chooser);
      }
    } catch (IllegalArgumentException | ActivityNotFoundException | IOException e) {
      Toast.makeText(this, getString(R.string.failed_to_share_the_report), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Copies the file into the cache folder under displayName, overwriting an earlier copy with that
   * name, in 1 KB chunks until read reports the end of the stream.
   */
  private File copyFileToCache(File sourceFile) throws IOException {
    File cacheFile = new File(getCacheDir(), displayName);
    try (InputStream in = new FileInputStream(sourceFile);
         OutputStream out = new FileOutputStream(cacheFile)) {
      byte[] buffer = new byte[1024];
      int length;
      while ((length = in.read(buffer)) > 0) {
        out.write(buffer, 0, length);
      }
    }
    return cacheFile;
  }

  private void initViews() {
    FindAirNavigationBar navigationBar = findViewById(R.id.navigation_bar);
    // The left navigation button behaves like the system back action.
    navigationBar.setLeftButtonClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
    // The navigation bar gets a top margin equal to the status bar height; the insets are returned
    // unconsumed so the listener on the main view still receives them.
    ViewCompat.setOnApplyWindowInsetsListener(navigationBar, new OnApplyWindowInsetsListener() {
      @Override
      public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.topMargin = systemBars.top;
        v.setLayoutParams(params);

        return insets;
      }
    });

    // The root view gets a bottom margin of the system bars' bottom inset, which keeps its content
    // above the navigation bar.
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), new OnApplyWindowInsetsListener() {
      @Override
      public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.bottomMargin = systemBars.bottom;
        v.setLayoutParams(params);

        return insets;
      }
    });

    reportWebView = findViewById(R.id.report_generating_webview);
    pdfRendererView = findViewById(R.id.report_pdfview);
    pdfReaderLayout = findViewById(R.id.pdf_reader_layout);
    loadingLayout = findViewById(R.id.loading_layout);
    errorLayout = findViewById(R.id.error_layout);

    reportUrl = getIntent().getStringExtra("eu.soltavia.reportUrlExtra");
    // String concatenation turns a missing reportId extra into the name "null.pdf".
    fileName = getIntent().getStringExtra("eu.soltavia.reportId") + ".pdf";
    // A missing date defaults to 0, which formats as the epoch in the device's time zone.
    reportDate = getIntent().getLongExtra("eu.soltavia.reportDate", 0);
    displayName =
      getString(R.string.report) +
      " " +
      new SimpleDateFormat("dd.MM.yy HH.mm", Locale.getDefault()).format(reportDate) +
      ".pdf";

    // In generating mode the URL is loaded as a web page in the WebView; otherwise showPdf
    // downloads it as the PDF.
    boolean isGeneratingReport = getIntent().getBooleanExtra("eu.soltavia.isGeneratingReportExtra", false);
    if (reportUrl != null) {
      loadReportWebView(reportUrl, isGeneratingReport);
    }

    findViewById(R.id.download_button).setOnClickListener(v -> saveReportToDownloads());
    findViewById(R.id.share_button).setOnClickListener(v -> shareReport());
    // reportUrl is read at click time, so after the generating page has handed over a report it
    // holds that report's URL, while isGeneratingReport keeps its value from the intent.
    findViewById(R.id.try_again_after_error_button).setOnClickListener(v -> loadReportWebView(reportUrl, isGeneratingReport));
  }

  /**
   * Used from Android 10, where writing to the shared Downloads collection through MediaStore
   * needs no storage permission. An entry named displayName is inserted under the Downloads
   * relative path and the PDF is streamed into it. A null entry URI or output stream becomes an
   * IOException, so every failure ends in the same toast.
   */
  private void saveToMediaStore(File file) {
    try {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
      values.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
      values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

      ContentResolver resolver = getContentResolver();
      Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

      if (uri != null) {
        try (
            InputStream in = new FileInputStream(file);
            OutputStream out = resolver.openOutputStream(uri)
        ) {
          if (out != null) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) > 0) {
              out.write(buffer, 0, bytesRead);
            }
            out.flush();
          } else {
            throw new IOException("No output stream");
          }
        }
      } else {
        throw new IOException("No MediaStore entry");
      }

      Toast.makeText(this, getString(R.string.report_successfully_downloaded), Toast.LENGTH_SHORT).show();
    } catch (IOException | SecurityException | NullPointerException e) {
      Toast.makeText(this, getString(R.string.failed_to_download_the_report), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Sets the flag before leaving so onResume retries the save when the user comes back from the
   * app's settings screen.
   */
  private void startSettingsIntent(Intent settingsIntent, AlertDialogBuilder dialog){
    waitingForPermission = true;
    startActivity(settingsIntent);
    dialog.dismiss();
  }

  /**
   * Created as a field initializer because result launchers must be registered before the activity
   * starts. On grant this callback does nothing, since onResume performs the save. A denial leads
   * to the settings dialog only when no rationale should be shown, which after a denial means the
   * system will not ask again.
   */
  private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
      new ActivityResultContracts.RequestPermission(),
      isGranted -> {
        if (!isGranted && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          settingsIntent.setData(android.net.Uri.parse("package:" + getPackageName()));

          AlertDialogBuilder alertDialog = new AlertDialogBuilder(this)
              .setTitle(R.string.storage_permission_denied);
          alertDialog.setMessage(R.string.storage_permission_denied_description)
              .setPositiveButton(getString(R.string.go_to_settings), dialog -> startSettingsIntent(settingsIntent, dialog))
              .setNegativeButton(getString(R.string.cancel), null)
              .show();
        }
      });

  /**
   * Save path for versions before Android 10: needs WRITE_EXTERNAL_STORAGE and writes straight
   * into the public Downloads folder as displayName, overwriting any file of that name.
   */
  private void copyToPublicDownloads(File file) {
    File publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    File targetFile = new File(publicDownloads, displayName);

    try (FileInputStream fis = new FileInputStream(file);
         FileOutputStream fos = new FileOutputStream(targetFile)) {

      byte[] buffer = new byte[1024];
      int length;
      while ((length = fis.read(buffer)) > 0) {
        fos.write(buffer, 0, length);
      }

      Toast.makeText(this, getString(R.string.report_successfully_downloaded), Toast.LENGTH_SHORT).show();
    } catch (IOException e) {
      Toast.makeText(this, getString(R.string.failed_to_download_the_report), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Publishes the already downloaded PDF; if it has not been downloaded yet, only a failure toast
   * is shown.
   */
  private void saveReportToDownloads() {
    File sourceFile = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
    if (!sourceFile.exists()) {
      Toast.makeText(this, getString(R.string.failed_to_download_the_report), Toast.LENGTH_SHORT).show();
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      saveToMediaStore(sourceFile);
    } else {
      if (ContextCompat.checkSelfPermission(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        // onResume completes the save after the prompt closes, because the launcher callback does
        // not save on grant.
        waitingForPermission = true;
        permissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
      } else {
        copyToPublicDownloads(sourceFile);
      }
    }
  }

  /**
   * Shows the loading state, then either loads the generating page or goes straight to showPdf. A
   * page navigation whose URL contains "getReport" is intercepted. The newest report is then
   * looked up off the UI thread, its URL, id and date replace the current ones and its PDF is
   * enqueued; a null result closes the activity.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void loadReportWebView(String url, boolean isGeneratingReport) {
    loadingLayout.setVisibility(View.VISIBLE);
    errorLayout.setVisibility(View.GONE);

    if (isGeneratingReport) {
      // The generating page runs with JavaScript and DOM storage enabled; the viewport settings
      // fit it to the screen, with pinch zoom but no on-screen zoom buttons.
      WebSettings webSettings = reportWebView.getSettings();
      webSettings.setJavaScriptEnabled(true);
      webSettings.setDomStorageEnabled(true);
      webSettings.setDatabaseEnabled(true);
      webSettings.setUseWideViewPort(true);
      webSettings.setLoadWithOverviewMode(true);
      webSettings.setSupportZoom(true);
      webSettings.setBuiltInZoomControls(true);
      webSettings.setDisplayZoomControls(false);
      webSettings.setTextZoom(100);
      reportWebView.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          String url = request.getUrl().toString();
          if (url.contains("getReport")) {
            fetchLatestReportAsync(report -> {
              if (report == null) {
                finish();
              } else {
                reportUrl = report.getUrl();
                fileName = report.getReportId() + ".pdf";
                reportDate = report.getDateCreated();
                displayName = getString(R.string.report) +
                              " " +
                              new SimpleDateFormat("dd.MM.yy HH.mm", Locale.getDefault()).format(reportDate) +
                              ".pdf";
                enqueueDownload();
              }
            });
            // Returning true stops the WebView from loading the getReport URL itself; any other
            // URL loads normally.
            return true;
          }
          return false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
          // WebView calls this for failed subresources too, so only a main-frame failure should
          // switch to the error layout.
          super.onReceivedError(view, request, error);

          // WebView calls this for failed subresources too, so only a main-frame failure shows the
          // error layout.
          if (!request.isForMainFrame()) return;
          errorLayout.setVisibility(View.VISIBLE);
          pdfReaderLayout.setVisibility(View.GONE);
          loadingLayout.setVisibility(View.GONE);
        }
      });
      reportWebView.setVisibility(View.VISIBLE);
      reportWebView.loadUrl(url);
    } else {
      // Outside generating mode, reportUrl is fetched directly as the PDF when the local file is
      // missing.
      showPdf();
    }
  }

  /**
   * Passes the signed-in user's newest report to the callback. It passes null when there is no
   * cached user id or no previously signed-in provider. The provider's token is sent as the bearer
   * token, and the report list is reduced to the entry with the greatest creation date, so an
   * empty list also yields null.
   */
  private void withValidAWSMobileClient(ReportResultCallback callback) {
    SignInResultHandler resultsHandler = new SignInResultHandler(callback);
    // The handler given here passes null to the same callback if sign-in reports an error.
    SignInManager signInManager = SignInManager.getInstance(this.getApplication(), resultsHandler);
    IdentityProvider provider = signInManager.getPreviouslySignedInProvider();

    AWSMobileClient awsMobileClient = AWSMobileClient.defaultMobileClient();
    String userId = awsMobileClient.getIdentityManager().getCachedUserID();
    if (userId == null || provider == null) {
      callback.onReport(null);
    } else {
      ReportsAPICalls reportsAPICalls = new ReportsAPICalls();
      String bearerToken = provider.getToken();
      reportsAPICalls.getReports(userId, bearerToken, reports -> {
        Report report = reports.stream().max(Comparator.comparing(Report::getDateCreated)).orElse(null);
        callback.onReport(report);
      });
    }
  }

  /**
   * A new thread keeps the lookup off the UI thread on which shouldOverrideUrlLoading is called.
   */
  private void fetchLatestReportAsync(ReportResultCallback callback) {
    new Thread(() -> fetchLatestReport(callback)).start();
  }

  private void fetchLatestReport(ReportResultCallback callback) {
    withValidAWSMobileClient(callback);
  }

  /**
   * Renders the local PDF once it exists. If it is missing, this enqueues the download and
   * returns, and the completion receiver calls this method again after a successful download.
   */
  private void showPdf() {
    File pdfFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
    if (!pdfFile.exists()) {
      enqueueDownload();
      return;
    }
    pdfReaderLayout.setVisibility(View.VISIBLE);
    pdfRendererView.setVisibility(View.VISIBLE);
    reportWebView.setVisibility(View.GONE);
    loadingLayout.setVisibility(View.GONE);
    errorLayout.setVisibility(View.GONE);
    pdfRendererView.initWithFile(pdfFile);
  }

  /**
   * Downloads reportUrl, with a visible notification, into the app's external Downloads folder
   * under fileName, the path every reader of the PDF uses. The id is kept so the receiver can
   * recognise this download; without a URL there is nothing to show, so the activity finishes.
   */
  private void enqueueDownload() {
    if (reportUrl != null) {
      DownloadManager.Request request = new DownloadManager.Request(Uri.parse(reportUrl));
      request.allowScanningByMediaScanner();
      request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
      request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
      DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
      downloadId = downloadManager.enqueue(request);
    } else {
      finish();
    }
  }

  /**
   * Receives the newest report, or null when no user, provider or report is available or sign-in
   * fails.
   */
  interface ReportResultCallback {
    void onReport(Report report);
  }
}
