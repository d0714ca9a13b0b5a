/*
 * Email sign-in form. A spinner lists the device's Google account names plus "Other", and choosing
 * "Other" flips to a field for typing an address. Choosing an account tries to prefill the name
 * from the user's profile or from contacts. loginByEmail checks email, full name and password in
 * that order, shakes the first bad field and shows a toast, and otherwise calls
 * AuthUtil.loginViaEmail. Success sets RESULT_OK and finishes, while failure goes to handleError.
 * IME actions link the fields: Next on the email field moves to the password, and Done on the
 * password submits, just as the button does.
 */
package com.pelderix.joyride.intro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import butterknife.InjectView;

import com.android.volley.AuthFailureError;
import com.pelderix.android.BTActivity;
import com.pelderix.data.DataListener;
import com.pelderix.joyride.R;
import com.pelderix.joyride.data.models.User;
import com.pelderix.joyride.utils.AuthUtil;
import com.pelderix.joyride.utils.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class LoginEmailActivity extends BTActivity {

  @InjectView(R.id.login_email_flipper)
  protected ViewFlipper emailFlipper;

  @InjectView(R.id.login_email_spinner)
  protected Spinner emailSpinner;

  @InjectView(R.id.login_email_field)
  protected AutoCompleteTextView emailField;

  @InjectView(R.id.login_name_field)
  protected EditText nameField;

  @InjectView(R.id.login_password_field)
  protected EditText passwordField;

  @InjectView(R.id.login_create_button)
  protected Button loginButton;

  /**
   * Holds only the account names, taken before "Other" is appended.
   */
  private String[] emails;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_login_email);

    // The Google account names found on the device, then "Other" for a typed address.
    List<String> accountEmails = getAccountEmails();
    // The array is copied before "Other" is added, so with two accounts it has length 2 while the
    // spinner shows 3 items.
    emails = accountEmails.toArray(new String[accountEmails.size()]);
    accountEmails.add("Other");

    ArrayAdapter<String> emailAdapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_dropdown_item, accountEmails);

    emailSpinner.setAdapter(emailAdapter);

    emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
          showKeyboard(passwordField);
          handled = true;
        }

        return handled;
      }
    });

    emailSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Flipper child 1 holds the typed-address field. The switch to it and the keyboard both
        // run 500 ms later, posted on the flipper.
        if (emailSpinner.getSelectedItem().toString().equals("Other")) {
          emailFlipper.postDelayed(new Runnable() {
            @Override
            public void run() {
              emailFlipper.setDisplayedChild(1);
              showKeyboard(emailField);
            }
          }, 500);
        } else {
          String name = getDisplayName(emailSpinner.getSelectedItem().toString());
          // When no name is found, the flow is the same as with nothing selected: the name field
          // is cleared and focused so the user can type the name.
          if (name == null) {
            onNothingSelected(parent);
          } else {
            nameField.setText(name);
            passwordField.postDelayed(new Runnable() {
              @Override
              public void run() {
                showKeyboard(passwordField);
              }
            }, 500);
          }
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        nameField.setText("");
        nameField.postDelayed(new Runnable() {
          @Override
          public void run() {
            showKeyboard(nameField);
          }
        }, 500);
      }
    });

    passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          loginByEmail();
          handled = true;
        }

        return handled;
      }
    });

    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loginByEmail();
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Each resume shows child 0, the spinner, again, even if "Other" was chosen earlier; the
    // spinner selection itself is not reset.
    emailFlipper.setDisplayedChild(0);
  }

  private void loginByEmail() {
    String email = null;
    if (emailSpinner.getSelectedItem() != null) {
      email = emailSpinner.getSelectedItem().toString();
    }

    // "Other" means the address comes from the typed field and not from the spinner text.
    if ("Other".equals(email)) {
      email = emailField.getText().toString();
    }

    // The trim only serves the blank check: input of just spaces is rejected, but the untrimmed
    // email is what gets sent.
    if (email == null || email.trim().equals("")) {
      shakeView(emailFlipper);
      Toast.makeText(this, "Sorry, you must select a valid email address.", Toast.LENGTH_LONG)
           .show();
    } else {

      String displayName = nameField.getText().toString();
      // The name needs at least two whitespace-separated parts: "Ann Lee" splits into 2 and
      // passes, while "Ann" splits into 1 and is rejected.
      if (displayName.equals("") || displayName.split("\\s+").length < 2) {
        shakeView(nameField);
        Toast.makeText(this, "Sorry, you must enter your first and last name.", Toast.LENGTH_LONG)
             .show();
      } else {

        String password = passwordField.getText().toString();
        // Only an exactly empty password is rejected; the password is not trimmed.
        if (password.equals("")) {
          shakeView(passwordField);
          Toast.makeText(this, "Sorry, you must enter a password.", Toast.LENGTH_LONG).show();
        } else {
          AuthUtil.loginViaEmail(email, password, displayName, new DataListener<User>() {
            @Override
            public void onSuccess(User user) {
              // On success the keyboard is hidden before finishing, and RESULT_OK tells the caller
              // that login succeeded.
              hideKeyboard();
              setResult(Activity.RESULT_OK);
              finish();
            }

            @Override
            public void onFailure(Throwable e) {
              handleError(e);
            }
          });
        }
      }
    }
  }

  private List<String> getAccountEmails() {
    ArrayList<String> emails = new ArrayList<String>();
    Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType("com.google");

    // With no Google accounts the list stays empty, so the spinner offers only "Other".
    if (accounts != null && accounts.length > 0) {
      for (int i = 0; i < accounts.length; i++) {
        emails.add(accounts[i].name);
      }
    }

    return emails;
  }

  /**
   * Tries the device owner's profile first, on API 14 and up where the Profile provider exists,
   * and falls back to a contact lookup by this email only when that gives no name.
   */
  private String getDisplayName(String email) {
    String name = null;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      name = getDisplayNameFromProfile();
    }

    if (name == null) {
      name = getDisplayNameFromContacts(email);
    }

    return name;
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private String getDisplayNameFromProfile() {
    String name = null;
    Cursor cursor = getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
        new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null);

    try {
      if (cursor != null) {
        // Takes the display name from the first profile row. An SQLException gives null, and the
        // finally block closes the cursor on every path.
        if (cursor.moveToFirst()) {
          name = cursor.getString(cursor.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
        }
      }
    } catch (SQLException e) {
      name = null;
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }

    return name;
  }

  private String getDisplayNameFromContacts(String email) {
    String name = null;
    // The email is URI-encoded before being appended, so characters such as "+" or "/" do not
    // break the lookup path.
    Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
        Uri.encode(email));
    Cursor cursor = getContentResolver().query(uri, new String[]{ContactsContract.Contacts
        .DISPLAY_NAME}, null, null, null);

    try {
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
          // A contact whose display name is just the email address counts as no name, so the
          // caller falls back to manual entry.
          if (name != null && name.equals(email)) {
            name = null;
          }
        }
      }
    } catch (SQLException e) {
      name = null;
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }

    return name;
  }

  private void shakeView(View view) {
    // The shake animation is loaded fresh on each call and applied to the field that failed
    // validation.
    Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
    view.startAnimation(shake);
  }

  private void handleError(Throwable e) {
    hideKeyboard();

    // A Volley AuthFailureError opens the wrong-password dialog, whose button refocuses the
    // password field; any other error shows a generic toast.
    if (e instanceof AuthFailureError) {
      DialogUtil.showWrongPasswordDialog(this, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          showKeyboard(passwordField);
          dialog.dismiss();
        }
      });
    }
    else {
      Toast.makeText(this, "Sorry, an unknown failure occurred, please try again later.",
          Toast.LENGTH_LONG).show();
    }
  }
}
