/*
 * Activity with a form for creating a project: text fields, a realization date, two dropdown
 * choices and two images, sent as a multipart POST to an endpoint built from the app id resource.
 * Tapping an image view checks the storage-read permission, then opens a picker; onActivityResult
 * stores the chosen URI in imagesPaths and sets that slot's flag. The menu's create action checks
 * the text fields and both flags, then runs ProjectCreationTask off the UI thread. The task
 * resolves each URI to a file path through MediaStore, adds fields and files to a FileUploader and
 * reports percentage progress. onPostExecute shows an error alert, or a success dialog that closes
 * the activity.
 */
package com.jalsano.jalsano;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ProjectAddActivity extends AppCompatActivity {
	ImageView picture;
	ImageView picture2;

	Toolbar toolbar;
	DatePicker realisationDate;
	TextView projectName;
	TextView contact;
	TextView client;
	TextView budget;
	TextView localisation;
	TextView desc;
	Spinner products;
	Spinner constructions;

	ProgressBar progressBar;
	TextView progressText;
	private LinearLayout progressLayout;
	private LinearLayout projetLayout;

	/**
	 * Remembers which image view was tapped while the permission request is pending, so
	 * onRequestPermissionsResult can open the picker for that same slot.
	 */
	View pictureToChoose;

	/**
	 * Both flags are set to false in onCreate and to true in onActivityResult; the create action
	 * submits only when both are true.
	 */
	Boolean picture1Changed;
	Boolean picture2Changed;

	String stringUrl;

	/**
	 * Assigned a new FileUploader on each run of doInBackground.
	 */
	FileUploader multipart;

	/**
	 * Keys are "picture1" and "picture2"; picking again for a slot replaces the URI stored under
	 * the same key.
	 */
	HashMap<String,Uri> imagesPaths = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_add);

		// Setting the status bar color needs API 21 (Lollipop) or later, so older devices keep the
		// default bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Jalsano.customColorSecondary);
		}

		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setBackgroundColor(Jalsano.customColor);
			setSupportActionBar(toolbar);
			toolbar.setNavigationOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
		TextView toolbarTitle = findViewById(R.id.toolbar_title);
		if (toolbarTitle != null) {
			toolbarTitle.setVisibility(View.VISIBLE);
			// The title comes from the launching intent's "title" extra; a 40-character title gets
			// size 14, a 60-character one size 10, and 30 or fewer keep the layout's size.
			String title = getIntent().getExtras().get("title").toString();
			toolbarTitle.setText(title);
			if (title.length() > 30 && title.length() <= 50)
				toolbarTitle.setTextSize(14);
			else if (title.length() > 50)
				toolbarTitle.setTextSize(10);
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		stringUrl = "https://www.backend.example//business_pages/"+getString(R.string.app_id)+"/create_project";
		picture1Changed = false;
		picture2Changed = false;
		projectName = findViewById(R.id.project_name);
		contact = findViewById(R.id.project_contact);
		client = findViewById(R.id.project_client);
		budget = findViewById(R.id.project_budget);
		localisation = findViewById(R.id.project_localization);
		desc = findViewById(R.id.project_desc);
		realisationDate = findViewById(R.id.realisation_date);
		products = findViewById(R.id.project_product_type);
		constructions = findViewById(R.id.project_construction_type);

		// The selected entry's text is sent unchanged as project[product_type] by the upload task.
		List<String> productsList = new ArrayList<>();
		productsList.add("Profilovia");
		productsList.add("Agrevia");
		productsList.add("Power Road");
		productsList.add("Lumiplus");
		productsList.add("Indusvia");
		productsList.add("Scorgrave");
		productsList.add("Viagrip");
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, productsList);
		products.setAdapter(adapter);

		// As with products, the chosen label is sent unchanged as project[construction_type].
		List<String> constructionList = new ArrayList<>();
		constructionList.add("Aménagement VRD");
		constructionList.add("Terrasse et traitement de sol");
		constructionList.add("Réseaux");
		constructionList.add("Génie Civil");
		constructionList.add("Enrobés");
		constructionList.add("Multimétrie");
		constructionList.add("Autres");
		constructions.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, constructionList));

		// One listener serves both image views; the tapped view is passed on so choosePicture can
		// pick the request code for that slot.
		View.OnClickListener imageListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the permission, the request is made and the picker is opened later from
				// onRequestPermissionsResult.
				if (ActivityCompat.checkSelfPermission(ProjectAddActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					pictureToChoose = v;
					ActivityCompat.requestPermissions(ProjectAddActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
							ACCES_GALLERY_REQUEST);
				} else {
					choosePicture(v);
				}
			}
		};
		picture = findViewById(R.id.project_pict_1);
		picture2 = findViewById(R.id.project_pict_2);
		picture.setOnClickListener(imageListener);
		picture2.setOnClickListener(imageListener);

		// The range 0–100 matches the percentages the upload task publishes; the progress layout
		// stays hidden until the form is submitted.
		progressBar = findViewById(R.id.progressBarAddProject);
		progressBar.setMax(100);
		progressLayout = findViewById(R.id.progressLayout);
		progressText = findViewById(R.id.ProgressText);
		progressLayout.setVisibility(View.GONE);

		projetLayout = findViewById(R.id.projetLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.project_add_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.create_project:
				// The form is swapped for the progress view before validation; showAlert swaps it
				// back when validation fails.
				progressLayout.setVisibility(View.VISIBLE);
				projetLayout.setVisibility(View.GONE);
				// Only exactly empty text is rejected; a field holding just spaces passes.
				if (projectName.getText().toString().equals("") || contact.getText().toString().equals("") || client.getText().toString().equals("")
						|| budget.getText().toString().equals("") || localisation.getText().toString().equals("") || desc.getText().toString().equals(""))
					showAlert("Erreur de saisie", "Tous les champs doivent être remplis");
				else if (!picture1Changed || !picture2Changed)
					showAlert("Une ou plusieurs image(s) manquante(s)", "Veuillez choisir deux images pour illustrer le projet");
				else {
					// A new task instance is needed each time, since an AsyncTask can be executed
					// only once.
					new ProjectCreationTask().execute();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Restores the form view, then shows a non-cancelable dialog whose only button closes it.
	 */
	private void showAlert(String title, String value) {
		progressLayout.setVisibility(View.GONE);
		projetLayout.setVisibility(View.VISIBLE);
		AlertDialog.Builder builder = new AlertDialog.Builder(ProjectAddActivity.this);
		builder.setTitle(title).setMessage(value).setCancelable(false).setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/*---------------------------------------Multipart upload---------------------------------------*/

	public class ProjectCreationTask extends AsyncTask<Void, Integer,List<String>> {
		/**
		 * Runs on a background thread and reads the views' text directly. Progress rises by 8
		 * after each step: 72 after the nine text fields, 80 and 88 after the two images, and 100
		 * only after finish() returns.
		 */
		@Override
		protected List<String> doInBackground(Void... arg0) {
			// Stays empty when an exception is caught, and onPostExecute reports an empty list
			// as a failed send.
			List<String> response = new ArrayList<>();
			try {
				//multipart upload
				multipart = new FileUploader(stringUrl, "UTF-8");
				multipart.addFormField("project[name]", projectName.getText().toString());
				publishProgress(8);
				multipart.addFormField("project[contact]", contact.getText().toString());
				publishProgress(16);
				multipart.addFormField("project[client]", client.getText().toString());
				publishProgress(24);
				multipart.addFormField("project[budget]", budget.getText().toString());
				publishProgress(32);
				multipart.addFormField("project[city]", localisation.getText().toString());
				publishProgress(40);
				multipart.addFormField("project[desc]", desc.getText().toString());
				publishProgress(48);
				multipart.addFormField("project[localisation]", localisation.getText().toString());
				publishProgress(56);
				// The adapters hold Strings, so the selected item is the label shown in the
				// spinner.
				String productString = products.getSelectedItem().toString();
				multipart.addFormField("project[product_type]", productString);
				publishProgress(64);
				String constructionString = constructions.getSelectedItem().toString();
				multipart.addFormField("project[construction_type]", constructionString);
				publishProgress(72);

				// Reached only when both flags are true, so both keys were stored by
				// onActivityResult.
				Uri uri1 = imagesPaths.get("picture1");
				// If MediaStore has no row for the id, the path is "" and the File is built from
				// an empty path.
				String path = getRealPathFromURI_API19(ProjectAddActivity.this, uri1);
				File file = new File(path);
				multipart.addFilePart("project[picture1]", file);

				publishProgress(80);
				Uri uri2 = imagesPaths.get("picture2");
				path = getRealPathFromURI_API19(ProjectAddActivity.this, uri2);
				file = new File(path);
				multipart.addFilePart("project[picture2]", file);

				publishProgress(88);

				// DatePicker and Calendar both count months from zero, so month index 2 passes
				// straight through and is formatted as 03.
				int day = realisationDate.getDayOfMonth();
				int month = realisationDate.getMonth();
				int year = realisationDate.getYear();
				Calendar c = Calendar.getInstance();
				c.set(year, month, day);
				// The pattern keeps only year, month and day, so the current time of day set by
				// getInstance does not appear in the sent value.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String dateRealisation = dateFormat.format(c.getTime());

				multipart.addFormField("project[realization_date]", dateRealisation);

				// A non-empty list of returned lines is what onPostExecute treats as success.
				response = multipart.finish();
				publishProgress(100);
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressBar.setProgress(values[0]);
			progressText.setText(values[0] + "%");
		}

		/**
		 * Reads the document id from the URI and queries external MediaStore images for the DATA
		 * column of the row whose _ID matches. Returns "" when no row matches.
		 */
		public String getRealPathFromURI_API19(Context context, Uri uri) {
			String filePath = "";
			String wholeID = DocumentsContract.getDocumentId(uri);
			// Takes the part after the first ':' of a document id such as "image:42", giving "42"
			// as the MediaStore _ID; an id with no ':' throws ArrayIndexOutOfBoundsException,
			// which doInBackground catches and reports as a failed send.
			String id = wholeID.split(":")[1];
			String[] column = {MediaStore.Images.Media.DATA};
			String sel = MediaStore.Images.Media._ID + "=?";
			Cursor cursor = context.getContentResolver().
					query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);
			// The column index can be read before moving, because the projection asks for that
			// single column.
			int columnIndex = cursor.getColumnIndex(column[0]);
			if (cursor.moveToFirst())
				filePath = cursor.getString(columnIndex);
			cursor.close();
			return filePath;
		}

		@Override
		protected void onPostExecute(List<String> s) {
			progressLayout.setVisibility(View.GONE);
			projetLayout.setVisibility(View.VISIBLE);
			System.out.println("SERVER REPLIED:");
			if (s.isEmpty())
				showAlert("Une erreur est survenue", "le signalement n'a pas pu être envoyé");
			else {
				for (String line : s)
					System.out.println(line);
				progressLayout.setVisibility(View.GONE);
				AlertDialog.Builder builder = new AlertDialog.Builder(ProjectAddActivity.this);
				builder.setMessage("Projet créé avec succès").setCancelable(false).setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/*---------------------------------------Choose picture---------------------------------------*/

	private static final int REQUEST_CHOOSE_PICTURE_1 = 11;
	/**
	 * The two picker codes must differ so onActivityResult can tell the slots apart; the
	 * permission request uses its own code.
	 */
	static final int REQUEST_CHOOSE_PICTURE_2 = 12;
	static final int ACCES_GALLERY_REQUEST = 2;

	private void choosePicture(View v) {
		Intent pickPhoto = new Intent();
		pickPhoto.setType("image/*");
		pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
		//si choix photo 1
		if (v.equals(picture)) {
			startActivityForResult(Intent.createChooser(pickPhoto, "Select a picture"), REQUEST_CHOOSE_PICTURE_1);
		}//si choix photo 2
		else if (v.equals(picture2)) {
			startActivityForResult(Intent.createChooser(pickPhoto, "Select a picture"), REQUEST_CHOOSE_PICTURE_2);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			Uri selectedImage = data.getData();
			switch (requestCode) {
				case REQUEST_CHOOSE_PICTURE_1:
					picture.setImageURI(selectedImage);
					picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
					this.imagesPaths.put("picture1",selectedImage);
					picture1Changed = true;
					break;
				case REQUEST_CHOOSE_PICTURE_2:
					picture2.setImageURI(selectedImage);
					picture2.setScaleType(ImageView.ScaleType.FIT_CENTER);
					this.imagesPaths.put("picture2",selectedImage);
					picture2Changed = true;
					break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		AlertDialog.Builder builder;
		switch (requestCode) {
			case ACCES_GALLERY_REQUEST:
				// An empty grantResults array, which happens when the request is interrupted, is
				// handled as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					//Choose picture
					choosePicture(picture2.equals(pictureToChoose) ? picture2 : picture);
				} else {
					builder = new AlertDialog.Builder(this);
					builder.setMessage("Autorisation requise pour ajouter une image !");
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.reportingOk, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
				return;
			default:
				builder = new AlertDialog.Builder(this);
				builder.setMessage("Erreur de permission");
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.reportingOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
		}
	}
}
