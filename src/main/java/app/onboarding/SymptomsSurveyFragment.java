/*
 * Shows a survey of twelve symptom triggers as a grid of four rows with three tappable cells each,
 * and keeps each cell's on/off state in step with the profile held by the ProfileSurvey activity.
 * onCreateView inflates the layout and stores the table and inflater. onViewCreated then fills the
 * names, the per-index states read from the profile, the cell width and the icons, and calls
 * buildGrid last. All of these use one shared index from 0 to 11. A tap flips that index in
 * symptomStates, shows or hides the cell's fog overlay, and writes 0.0 or 1.0 back to the matching
 * profile setter. The gridBuilt flag stops cells from being appended twice; it is cleared only
 * when the fragment is hidden.
 */
package app.onboarding;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import eu.soltavia.activities.ProfileSurvey;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.BaseFragment;
import eu.soltavia.utils.ViewUtils;

public class SymptomsSurveyFragment extends BaseFragment {
	/**
	 * One listener instance is attached to every cell, so onCellClicked tells cells apart only by
	 * the Integer tag set in buildGrid.
	 */
	View.OnClickListener cellClickListener;
	TableLayout symptomsTable;
	LayoutInflater inflater;
	Drawable[] symptomIcons;
	String[] symptomNames;
	/**
	 * One entry per symptom index from 0 to 11; 1 means selected and shows the fog, while any
	 * other value leaves the fog hidden.
	 */
	int[] symptomStates = new int[12];
	/**
	 * Target width in pixels of one cell, computed in onViewCreated before buildGrid uses it.
	 */
	float cellWidth;
	/**
	 * Set by buildGrid itself, so later onViewCreated calls skip rebuilding until
	 * setUserVisibleHint(false) resets it.
	 */
	boolean gridBuilt;

	// Grid has to be built again once the fragment becomes visible
	@Override public void setUserVisibleHint(final boolean visible)
	{
		super.setUserVisibleHint(visible);
		if(!visible)
		{
			// Only hiding clears the flag; becoming visible does not build anything by itself, so
			// the rebuild happens on the next onViewCreated.
			gridBuilt = false;
		}
	}

	@Override public boolean isDataReady()
	{
		return true;
	}

	@Override public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Step 1:
		// generating list of symptoms to check off
		{
			// The order here must match symptomIcons, the grid index row * 3 + column, and the
			// switch cases in onCellClicked and readSymptomValue, or names, icons and profile
			// fields get mismatched.
			symptomNames = new String[]{getString(eu.soltavia.R.string.grass), getString(eu.soltavia.R.string.tree),
				getString(eu.soltavia.R.string.activities), getString(eu.soltavia.R.string.smoke),
				getString(eu.soltavia.R.string.animals), getString(eu.soltavia.R.string.dust),
				getString(eu.soltavia.R.string.bad_air), getString(eu.soltavia.R.string.mold),
				getString(eu.soltavia.R.string.stress), getString(eu.soltavia.R.string.temperature_humidity),
				getString(eu.soltavia.R.string.perfumes), getString(eu.soltavia.R.string.food_alergy)};
		}

		// Step 2: generating clickListener
		{
			cellClickListener = cell -> onCellClicked(cell);
		}

		// Step 3: cell width for 3 cells in a row
		{
			final DisplayMetrics metrics = requireContext().getResources().getDisplayMetrics();
			final float screenWidth = metrics.widthPixels;
			// Subtracts six 4dp margins, a left and a right one for each of three cells, then
			// splits the rest three ways; for example 1080 px with dpToPx returning 11 gives (1080
			// - 66) / 3 = 338.
			cellWidth = (screenWidth - (ViewUtils.dpToPx(requireContext(), 4) * 6)) / 3f;
		}

		// Step 4:
		// Adds current states for symptoms. Used to display to user that he already replied to this allergen.
		{
			for(int i = 0; i < 12; i++)
			{
				// For indices 9 to 11 this read can also write -1 into the profile when the stored
				// value is null.
				symptomStates[i] = readSymptomValue(i);
			}
		}

		// Step 5: loading symptoms' icons
		{
			// Must list exactly twelve drawables in the same order as symptomNames, since
			// buildGrid indexes both arrays with row * 3 + column.
			symptomIcons = new Drawable[]{ResourcesCompat.getDrawable(getResources(), eu.soltavia.R.drawable.trawy, null),
				ResourcesCompat.getDrawable(getResources(), eu.soltavia.R.drawable.drzewa, null),
				ResourcesCompat.getDrawable(getResources(), eu.soltavia.R.drawable.aktywnoscfizyczna, null),
				ResourcesCompat.getDrawable(getResources(), eu.soltavia.R.drawable.dympapierosowy, null),
				ResourcesCompat.getDrawable(getResources(), eu.soltavia.R.drawable.zwierzeta, null),
				ResourcesCompat.getDrawable(getResources(), eu.soltavia.R.drawable.kurz, null),
				ResourcesCompat.getDrawable(getResources(), eu.soltavia.R.drawable.zanieczyszczeniepowietrza, null),
				ResourcesCompat.getDrawable(getResources(), eu.soltavia.R.drawable.plesn, null),
				ResourcesCompat.getDrawable(getResources(), eu.soltavia.R.drawable.stres, null),
				ResourcesCompat.getDrawable(getResources(), eu.soltavia.R.drawable.temperatura, null),
				ResourcesCompat.getDrawable(getResources(), eu.soltavia.R.drawable.perfumy, null),
				ResourcesCompat.getDrawable(getResources(), eu.soltavia.R.drawable.alergia_jedzeniowa, null)};
		}

		// Step 6: additional checker wether to build grid
		{
			// Rows are appended to symptomsTable and never removed here, so the flag keeps the
			// same table from getting a second set of 12 cells. setUserVisibleHint(false) clears it.
			if(!gridBuilt)
			{buildGrid();}
		}
	}

	// Selecting (coloring) symptom icon
	private void onCellClicked(final View cell)
	{
		// The tag is the boxed index from buildGrid; a state of 1 becomes 0, and any other value,
		// such as 0 or a rounded 2, becomes 1.
		if(symptomStates[(int)cell.getTag()] == 1)
		{
			symptomStates[(int)cell.getTag()] = 0;
			cell.findViewById(eu.soltavia.R.id.fog).setVisibility(View.GONE);
		}
		else
		{
			symptomStates[(int)cell.getTag()] = 1;
			cell.findViewById(eu.soltavia.R.id.fog).setVisibility(View.VISIBLE);

		}

		// Writes the new state as a Double, 0.0 or 1.0, to the profile field for this index; the
		// cases follow the order of symptomNames.
		switch((int)cell.getTag())
		{
			case 0:
				{
					((ProfileSurvey)requireActivity()).profile.setGrass(Double.valueOf(symptomStates[(int)cell.getTag()]));
					break;
				}
			case 1:
				{
					((ProfileSurvey)requireActivity()).profile.setTree(Double.valueOf(symptomStates[(int)cell.getTag()]));
					break;
				}
			case 2:
				{
					((ProfileSurvey)requireActivity()).profile.setActivities(Double.valueOf(symptomStates[(int)cell.getTag()]));
					break;
				}
			case 3:
				{
					((ProfileSurvey)requireActivity()).profile.setSmoke(Double.valueOf(symptomStates[(int)cell.getTag()]));
					break;
				}
			case 4:
				{
					((ProfileSurvey)requireActivity()).profile.setAnimals(Double.valueOf(symptomStates[(int)cell.getTag()]));
					break;
				}
			case 5:
				{
					((ProfileSurvey)requireActivity()).profile.setDust(Double.valueOf(symptomStates[(int)cell.getTag()]));
					break;
				}
			case 6:
				{
					((ProfileSurvey)requireActivity()).profile.setPollution(Double.valueOf(symptomStates[(int)cell.getTag()]));
					break;
				}
			case 7:
				{
					((ProfileSurvey)requireActivity()).profile.setMold(Double.valueOf(symptomStates[(int)cell.getTag()]));
					break;
				}
			case 8:
				{
					((ProfileSurvey)requireActivity()).profile.setStress(Double.valueOf(symptomStates[(int)cell.getTag()]));
					break;
				}
			case 9:
				{
					((ProfileSurvey)requireActivity()).profile.setTemperature(Double.valueOf(symptomStates[(int)cell.getTag()]));
					break;
				}
			case 10:
				{
					((ProfileSurvey)requireActivity()).profile.setPerfume(Double.valueOf(symptomStates[(int)cell.getTag()]));
					break;
				}
			case 11:
				{
					((ProfileSurvey)requireActivity()).profile.setFoodAllergy(Double.valueOf(symptomStates[(int)cell.getTag()]));
					break;
				}
			default:
				break;
		}
	}

	// Navigation bar
	private void onNavBackClicked(final View v)
	{
		// Hands the back press to the activity's dispatcher, so any registered callbacks or
		// default back handling decide what happens.
		requireActivity().getOnBackPressedDispatcher().onBackPressed();
	}

	/**
	 * Adds 12 cells to symptomsTable without clearing it first, so a second call on the same table
	 * would duplicate the grid.
	 */
	void buildGrid()
	{
		/*
		Generating grid of symptoms icons e.g:

		| grass icon | tree icon | activities icon |
		| smoke icon | animals icon | dust icon |
		| bad air icon | mold icon | stress icon |
		| temperature icon | perfumes icon | food alergy icon |

		*/

		gridBuilt = true;

		// 4 because of amount of symptom rows with 3 symptom holders
		for(int row = 0; row < 4; row++)
		{
			// Each pass through this loop creates one row holding three consecutive indices.
			final TableRow tableRow = new TableRow(getActivity());
			tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.MATCH_PARENT, 1));

			// where 3 is representing three symptom holders
			for(int column = 0; column < 3; column++)
			{
				// Passing the row as parent with attachToRoot false lets the inflater apply
				// row-style layout params; the cell is added explicitly later.
				final RelativeLayout cell = (RelativeLayout)inflater.inflate(eu.soltavia.R.layout.button_with_drawable,
					tableRow, false); // Container for symptom field
				// Flattens the position to the shared index, e.g. row 2, column 1 gives 2 * 3 + 1
				// = 7, the eighth name and icon.
				final Drawable candidateIcon = symptomIcons[row * 3 + column];
				final TextView name = cell.findViewById(eu.soltavia.R.id.alergen_text); // symptom name holder
				final ImageView icon = cell.findViewById(eu.soltavia.R.id.alergen_image); // symptom icon holder
				final LinearLayout fog = cell.findViewById(eu.soltavia.R.id.fog); // marker being visible after selection

				// display selection fog if previously selected
				{
					// Restores the stored selection, so a value read from the profile as 1 appears
					// already marked.
					if(symptomStates[row * 3 + column] == 1)
					{fog.setVisibility(View.VISIBLE);}
					else
					{fog.setVisibility(View.GONE);}
				}

				// Generating name for row
				{
					name.setText(symptomNames[row * 3 + column].toUpperCase());
					// The tag is the only link from a tapped cell back to its index in
					// symptomStates and the profile switch.
					cell.setTag(row * 3 + column);
				}

				// Adding icons
				{
					icon.setImageDrawable(candidateIcon); // drawing icon on the icon holder
				}

				// Correcting alignment for every symptom in row for 3 symptom cells
				{
					// Rounds the computed width, e.g. 338.0 becomes 338; the weight of 1 lets the
					// three cells share any leftover row space equally.
					TableRow.LayoutParams params = new TableRow.LayoutParams(Math.round(cellWidth),
						TableRow.LayoutParams.MATCH_PARENT, 1);
					// These 4dp margins on each side are the six margins per row already
					// subtracted when cellWidth was computed.
					params.setMargins(ViewUtils.dpToPx(requireActivity(), 4), ViewUtils.dpToPx(requireActivity(), 4),
						ViewUtils.dpToPx(requireActivity(), 4), ViewUtils.dpToPx(requireActivity(), 4));
					cell.setLayoutParams(params); // setting position
					cell.setOnClickListener(cellClickListener);
				}

				// Finalization of generating cell aka. row table holding 3 fields (3 items in a row)
				{
					// The finished row is added to the table with zero height and weight 1, so the
					// four rows split the table's height equally.
					tableRow.addView(cell);
				}
			}

			// Generating row and filling table with symptom cells
			symptomsTable.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, 0, 1));
		}
	}

	/**
	 * Turns a stored profile value into a grid state: -1 maps to 0, and other values are rounded,
	 * e.g. 0.6 becomes 1 and 0.4 becomes 0; unknown indices return 0.
	 */
	int readSymptomValue(int symptomSequentialNumber)
	{
		switch(symptomSequentialNumber)
		{
			case 0:
				{
					return (((ProfileSurvey)requireActivity()).profile.getGrass() != -1 ? (int)Math.round(
						((ProfileSurvey)requireActivity()).profile.getGrass()) : 0);
				}
			case 1:
				{
					return (((ProfileSurvey)requireActivity()).profile.getTree() != -1 ? (int)Math.round(
						((ProfileSurvey)requireActivity()).profile.getTree()) : 0);
				}
			case 2:
				{
					return (((ProfileSurvey)requireActivity()).profile.getActivities() != -1 ? (int)Math.round(
						((ProfileSurvey)requireActivity()).profile.getActivities()) : 0);
				}
			case 3:
				{
					return (((ProfileSurvey)requireActivity()).profile.getSmoke() != -1 ? (int)Math.round(
						((ProfileSurvey)requireActivity()).profile.getSmoke()) : 0);
				}
			case 4:
				{
					return (((ProfileSurvey)requireActivity()).profile.getAnimals() != -1 ? (int)Math.round(
						((ProfileSurvey)requireActivity()).profile.getAnimals()) : 0);
				}
			case 5:
				{
					return (((ProfileSurvey)requireActivity()).profile.getDust() != -1 ? (int)Math.round(
						((ProfileSurvey)requireActivity()).profile.getDust()) : 0);
				}
			case 6:
				{
					return (((ProfileSurvey)requireActivity()).profile.getPollution() != -1 ? (int)Math.round(
						((ProfileSurvey)requireActivity()).profile.getPollution()) : 0);
				}
			case 7:
				{
					return (((ProfileSurvey)requireActivity()).profile.getMold() != -1 ? (int)Math.round(
						((ProfileSurvey)requireActivity()).profile.getMold()) : 0);
				}
			case 8:
				{
					return (((ProfileSurvey)requireActivity()).profile.getStress() != -1 ? (int)Math.round(
						((ProfileSurvey)requireActivity()).profile.getStress()) : 0);
				}
			case 9:
				{
					// A null temperature is replaced with -1 in the profile itself before
					// comparing, so this read has a side effect on the shared profile.
					if(((ProfileSurvey)requireActivity()).profile.getTemperature() == null)
					{
						((ProfileSurvey)requireActivity()).profile.setTemperature(Double.valueOf(-1));
					}
					return (((ProfileSurvey)requireActivity()).profile.getTemperature() != -1 ? (int)Math.round(
						((ProfileSurvey)requireActivity()).profile.getTemperature()) : 0);
				}
			case 10:
				{
					// Same null-to-minus-one replacement as for temperature, applied to the
					// perfume field.
					if(((ProfileSurvey)requireActivity()).profile.getPerfume() == null)
					{
						((ProfileSurvey)requireActivity()).profile.setPerfume(Double.valueOf(-1));
					}
					return (((ProfileSurvey)requireActivity()).profile.getPerfume() != -1 ? (int)Math.round(
						((ProfileSurvey)requireActivity()).profile.getPerfume()) : 0);
				}
			case 11:
				{
					// Same null-to-minus-one replacement as for temperature, applied to the food
					// allergy field.
					if(((ProfileSurvey)requireActivity()).profile.getFoodAllergy() == null)
					{
						((ProfileSurvey)requireActivity()).profile.setFoodAllergy(Double.valueOf(-1));
					}
					return (((ProfileSurvey)requireActivity()).profile.getFoodAllergy() != -1 ? (int)Math.round(
						((ProfileSurvey)requireActivity()).profile.getFoodAllergy()) : 0);
				}
			default:
				return 0;
		}
	}

	/**
	 * Runs before onViewCreated and stores the table and inflater there, so buildGrid depends on
	 * this having completed.
	 */
	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
		final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(eu.soltavia.R.layout.fragment_symptoms_survey, container, false);

		/*
		Step 1: Setting Navigation bar buttons states
		*/
		{
			final FindAirNavigationBar navbar = view.findViewById(eu.soltavia.R.id.navigation_bar);
			// Only the left button gets a listener here; it routes to onNavBackClicked.
			navbar.setLeftButtonClickListener(v -> this.onNavBackClicked(v));
		}

		/*
		Step 2: Getting used resources
		*/
		{
			symptomsTable = view.findViewById(eu.soltavia.R.id.symptoms);
			// Kept in a field because buildGrid inflates cells later, outside this method.
			this.inflater = inflater;
		}

		return view;
	}
}
