/*
 * Shows a message form with a title, a body and the sender's email, and sends it to the server as
 * a GET request, with the bars and button tinted in the app's custom color. When the intent
 * carries a non-empty "email" extra, the message goes to the council-member endpoint along with
 * that address; otherwise it goes to the general message endpoint. Nothing is sent unless all
 * three fields are non-empty. A successful reply clears the fields and shows a confirmation
 * dialog, and a failure shows a toast.
 */
package com.jalsano.jalsano;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * ContactCouncilActivity.java : contact council users
 * Also retrieve contact mail if we are coming from the specific member contact activity
 */
public class ContactCouncilActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_council);
        // The toolbar's back arrow acts like the system back key.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Jalsano.customColor);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Status bar coloring needs API 21, and the flag lets the window draw the bar background
        // so the color takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The built-in title is hidden because the layout's own TextView shows it.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView titleTextView = findViewById(R.id.toolbar_title);
        if (titleTextView != null) {
            titleTextView.setText(R.string.title_activity_contact_council);
        }

        // Without extras, there is no member's address and the general endpoint is used.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();

        if (extras != null ) {
            // Read once and captured by the click listener, so the target endpoint is fixed for
            // the life of this screen.
            final String emailTo = extras.getString("email");
            final EditText msgTitle = findViewById(R.id.msgTitle);
            final EditText msgBody = findViewById(R.id.msgBody);
            final EditText msgEmail = findViewById(R.id.msgEmail);

            Button msgSend = findViewById(R.id.sendMsg);

            if (msgSend != null) {
               msgSend.setBackgroundColor(Jalsano.customColor);

               msgSend.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View view) {
                       if (msgTitle != null && msgBody != null && msgEmail != null) {
                           // Fields are compared as raw text, so a field holding only spaces
                           // counts as filled.
                           if (!msgTitle.getText().toString().equals("") && !msgBody.getText().toString().equals("")  && !msgEmail.getText().toString().equals("")) {
                               try {
                                   // Each value is URL-encoded as UTF-8 because it goes into the
                                   // query string; a space becomes "+" and "&" becomes "%26", so
                                   // user text stays inside its own parameter.
                                   String strTitle = URLEncoder.encode(msgTitle.getText().toString(), "utf-8");
                                   String strBody = URLEncoder.encode(msgBody.getText().toString(), "utf-8");
                                   String strEmail = URLEncoder.encode(msgEmail.getText().toString(), "utf-8");

                                    // Arguments fill the format in order: the app id from the
                                    // string resource, then sender email, title and body, plus the
                                    // member's encoded address for the member endpoint.
                                    String finalURL = (emailTo != null && !emailTo.equals("")) ? String.format(Config.serverURL + "mobile_app/send_message_to_council_member?id=%s&email=%s&title=%s&msg=%s&member_email=%s" ,getString(Config.appID), strEmail, strTitle, strBody, URLEncoder.encode(emailTo, "utf-8")) : String.format(Config.serverURL + "mobile_app/send_message?id=%s&email=%s&title=%s&msg=%s", getString(Config.appID), strEmail, strTitle, strBody);
                                   // A null request body makes this a GET. The reply's content is
                                   // not read: any successful JSON reply counts as sent.
                                   JsonObjectRequest sendReq = new JsonObjectRequest(finalURL, null,
                                           new Response.Listener<JSONObject>() {
                                               @Override
                                               public void onResponse(JSONObject response) {
                                                   // Fields are cleared only after the server answers,
                                                   // so a failed send leaves them filled.
                                                   msgEmail.setText("");
                                                   msgBody.setText("");
                                                   msgTitle.setText("");

                                                   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ContactCouncilActivity.this);

                                                   alertDialogBuilder.setTitle(R.string.councilOkitle);
                                                   alertDialogBuilder.setMessage(R.string.councilOkDesc);
                                                   // The dialog cannot be cancelled from outside, so it
                                                   // closes only through its button.
                                                   alertDialogBuilder
                                                           .setCancelable(false)
                                                           .setPositiveButton(R.string.councilOk, new DialogInterface.OnClickListener() {
                                                               public void onClick(DialogInterface dialog, int id) {
                                                                   dialog.cancel();
                                                               }
                                                           });

                                                   AlertDialog alertDialog = alertDialogBuilder.create();

                                                   alertDialog.show();
                                           }
                                       }, new Response.ErrorListener() {
                                           @Override
                                           public void onErrorResponse(VolleyError error) {
                                               // The fields keep the user's text so the send can be retried.
                                               Toast.makeText(ContactCouncilActivity.this, R.string.councilSendKo, Toast.LENGTH_LONG).show();
                                               error.printStackTrace();
                                           }
                                       });

                                   // Volley delivers both listeners on the main thread, which lets
                                   // them update the views and show dialogs.
                                   Jalsano.requestQueue.add(sendReq);

                               } catch (UnsupportedEncodingException e) {
                                   // UTF-8 is a standard charset on every Java platform, so this
                                   // catch exists to satisfy the checked exception.
                                   e.printStackTrace();
                               }
                           } else {

                               // Any empty field shows this error dialog instead, and no request
                               // is made.
                               AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ContactCouncilActivity.this);

                               alertDialogBuilder.setTitle(R.string.councilErrorTitle);
                               alertDialogBuilder.setMessage(R.string.councilErrorDesc);
                               alertDialogBuilder
                                       .setCancelable(false)
                                       .setPositiveButton(R.string.councilOk,new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog,int id) {
                                               dialog.cancel();
                                           }
                                       });

                               AlertDialog alertDialog = alertDialogBuilder.create();

                               alertDialog.show();
                           }
                       }
                   }
               });
            }
        }
    }
}
