/*
 * Gathers email addresses typed into the rows of a table and hands them back to the caller.
 * onCreate inflates the layout and then calls findViews before setListeners, since the click
 * handler uses the fields findViews sets. On a click, every row with at least two children is read
 * at its second child as an EditText, and each non-empty entry is checked against
 * Patterns.EMAIL_ADDRESS. The first invalid entry stops the share, turns the field red and shows a
 * dialog. Otherwise the valid entries go as a string list on this activity's own start intent,
 * which is returned as the result.
 */
package com.welsanix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.welsanix.R;

import java.util.ArrayList;

/**
 * Collects addresses from the table rows and returns them with the share-emails result code.
 */
public class EmailEntryActivity extends Activity {
    private static final String TAG = "EmailEntryActivity";
    private Button emailShareButton;
    private TableLayout emailList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_entry_dialog);
        findViews();
        setListeners();
    }

    /**
     * Must run after setContentView; before it, findViewById finds none of these views.
     */
    private void findViews(){
        emailShareButton = (Button) findViewById(R.id.emailShareButton);
        emailList = (TableLayout) findViewById(R.id.emailTable);
    }

    private void setListeners(){
        emailShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get the child count of the table
                int childCount = emailList.getChildCount();
                final ArrayList<String> emails = new ArrayList<String>();

                // loop through the rows and get each email and run pattern validation
                for(int i = 0; i < childCount; i++)
                {
                    // Every direct child of the table is cast to TableRow.
                    TableRow r = (TableRow) emailList.getChildAt(i);
                    // Rows with fewer than two children are skipped; in the others the second
                    // child is taken as the address field.
                    if(r.getChildCount() > 1)
                    {
                        // check if the email entered is valid
                        final EditText email = (EditText) r.getChildAt(1);

                        // Blank fields are skipped rather than rejected, so empty rows never block
                        // sharing.
                        if(email.getText() != null && email.getText().length() > 0)
                        {
                            Log.d(TAG, "email at: " + i + " is " + email.getText());
                            // Returning here sets no result and does not finish, and any valid
                            // addresses already collected are dropped; the user can correct the
                            // field and press again.
                            if(!Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches())
                            {
                                email.requestFocus();
                                email.setBackgroundColor(Color.RED);
                                AlertDialog.Builder builder = new AlertDialog.Builder(EmailEntryActivity.this);
                                // Final copy so the dialog listener can restore the field's colour
                                // to white when OK is pressed.
                                final EditText vSave = email;

                                builder.setMessage(getString(R.string.invalid_email))
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                vSave.setBackgroundColor(Color.WHITE);
                                            }
                                        });

                                // Made not cancelable, so only OK closes the dialog and clears the
                                // red highlight.
                                builder.show();
                                return;
                            }
                            emails.add(email.getText().toString());
                        }
                        else
                        {
                            Log.d(TAG, "email at: " + i + " is empty or null");
                        }
                    }
                }

                // show notice that we're sharing with n emails
                if(emails.size() > 1)
                {
                    // Plural wording for two or more, for example 3 addresses gives the sharing
                    // text, "3", then the plural string; one address uses the singular string
                    // below.
                    new ToastMessageLongTask().execute(new String[]{getString(R.string.sharing) + " " + emails.size() + " " + getString(R.string.emails)});
                    // put it as extra on the result intent
                    getIntent().putStringArrayListExtra("com.welsanix.ui.emailList", emails);
                }
                else if(emails.size() > 0)
                {
                    new ToastMessageLongTask().execute(new String[]{getString(R.string.sharing) + " " + emails.size() + " " + getString(R.string.email)});
                    // put it as extra on the result intent
                    getIntent().putStringArrayListExtra("com.welsanix.ui.emailList", emails);
                }

                // finish
                setResult(BaseActivity.RESULT_SHARE_EMAILS, getIntent());
                // Also reached with no valid addresses; then the result still uses
                // RESULT_SHARE_EMAILS, but the returned intent carries no list extra.
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.back_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_back:
                // Finishes without setting a result, so the share-emails code is not sent.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


}
