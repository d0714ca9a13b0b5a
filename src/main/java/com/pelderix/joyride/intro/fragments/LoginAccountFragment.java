/*
 * Shows the login screen with an auto-scrolling intro pager and three ways in: Facebook, a Google
 * account on the device, or an email account made in LoginEmailActivity. A ViewFlipper switches
 * between the sign-in buttons and a wait state. The Facebook and Google paths show the wait state,
 * obtain a token and hand it to AuthUtil, and a failure or cancel on those paths flips back to the
 * buttons. A server success goes to the OnLoginListener set by the host, and so does a finished
 * email login. The Google path keeps the chosen account in googleAccount until the token callback
 * clears it, and onResume asks for a token again while it is still set.
 */
package com.pelderix.joyride.intro.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.InjectView;

import com.pelderix.android.BTApplication;
import com.pelderix.android.BTFragment;
import com.pelderix.data.DataListener;
import com.pelderix.joyride.App;
import com.pelderix.joyride.Constants;
import com.pelderix.joyride.R;
import com.pelderix.joyride.data.models.User;
import com.pelderix.joyride.intro.LoginEmailActivity;
import com.pelderix.joyride.intro.SellPagerAdapter;
import com.pelderix.joyride.utils.AuthUtil;
import com.pelderix.joyride.utils.Util;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.SignInButton;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class LoginAccountFragment extends BTFragment {

  /**
   * Child indexes of buttonFlipper: 0 shows the sign-in buttons and 1 shows the wait state held
   * while a login is pending.
   */
  private static final int VIEW_LOGIN = 0;
  private static final int VIEW_WAIT = 1;

  /**
   * Request codes for started activities; onActivityResult treats any other code as belonging to
   * the Facebook login.
   */
  private static final int REQUEST_EMAIL_LOGIN = 10075;
  private static final int REQUEST_GOOGLE_LOGIN = 10094;
  private static final int REQUEST_GOOGLE_CHOOSE = 10087;

  private static final String GOOGLE_AUTH_TYPE = "oauth2:https://www.googleapis.com/auth/plus.me";

  @InjectView(R.id.login_sell_pager) protected ViewPager sellPager;
  @InjectView(R.id.login_button_flipper) protected ViewFlipper buttonFlipper;
  @InjectView(R.id.login_page_indicator) protected CirclePageIndicator indicator;
  @InjectView(R.id.login_facebook_button) protected LoginButton fbLoginButton;
  @InjectView(R.id.login_google_button) protected SignInButton googleButton;
  @InjectView(R.id.login_create_button) protected TextView createLink;

  private SellPagerAdapter sellAdapter;
  private BTApplication.OnLoginListener<User> loginListener;
  private AccountManager accountManager;
  /**
   * Set by fbSessionListener when the Facebook session opens, and needed by fbUserListener to log
   * in.
   */
  private String facebookToken;
  /**
   * The account whose token is being fetched. While it is non-null a Google login is under way,
   * and onResume uses it to ask for the token again.
   */
  private Account googleAccount;

  private final LoginButton.UserInfoChangedCallback fbUserListener
          = new LoginButton.UserInfoChangedCallback() {
    @Override public void onUserInfoFetched(GraphUser fbuser) {
      // Logs in only when both the fetched Facebook user and the token stored by fbSessionListener
      // are present; if either is missing the buttons are shown again instead.
      if (fbuser != null && facebookToken != null) {
        AuthUtil.loginViaFacebook(fbuser.getId(), facebookToken, serverResponseListener);
      } else {
        buttonFlipper.setDisplayedChild(VIEW_LOGIN);
      }
    }
  };

  private final Session.StatusCallback fbSessionListener
          = new Session.StatusCallback() {
    @Override public void call(Session session, SessionState state, Exception exception) {
      if (session != null && state == SessionState.OPENED) {
        facebookToken = session.getAccessToken();
        Util.log(Log.DEBUG, LoginAccountFragment.class, "fb_session_opened");
      }
    }
  };

  private final LoginButton.OnErrorListener loginFailedListener = new LoginButton.OnErrorListener() {
    @Override public void onError(FacebookException error) {
      buttonFlipper.setDisplayedChild(VIEW_LOGIN);
      showToast(getActivity().getString(R.string.error_facebook_account));
    }
  };

  private final AccountManagerCallback<Bundle> googleTokenListener
          = new AccountManagerCallback<Bundle>() {
    // No handler is passed to getAuthToken, so AccountManager runs this callback on the main
    // thread, where it can change the flipper directly.
    @Override public void run(AccountManagerFuture<Bundle> future) {
      try {
        Bundle result = future.getResult();
        // A result without KEY_AUTHTOKEN, such as one that still needs the user's consent, sends
        // the user back to the buttons.
        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (token != null) {
          AuthUtil.loginViaGoogle(googleAccount.name, token, serverResponseListener);
        } else {
          buttonFlipper.setDisplayedChild(VIEW_LOGIN);
        }
      } catch (Exception loginFailed) {
        buttonFlipper.setDisplayedChild(VIEW_LOGIN);
      } finally {
        // Cleared on every outcome, so onResume does not request the token again.
        googleAccount = null;
      }
    }
  };

  private final DataListener<User> serverResponseListener
          = new DataListener<User>() {
    @Override public void onSuccess(User response) {
      // Without a host listener nothing can take the user, so the screen returns to the buttons.
      if (loginListener != null) {
        loginListener.onUserLogin(response);
      } else {
        buttonFlipper.setDisplayedChild(VIEW_LOGIN);
      }
    }
    @Override public void onFailure(Throwable throwable) {
      buttonFlipper.setDisplayedChild(VIEW_LOGIN);
      showToast(throwable.getLocalizedMessage());
    }
  };

  public LoginAccountFragment() {}

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_login_account, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Fetched once the view exists, because the Google button and the token callbacks need it.
    accountManager = (AccountManager)getActivity().getSystemService(Context.ACCOUNT_SERVICE);

    buttonFlipper.setDisplayedChild(VIEW_LOGIN);

    fbLoginButton.setFragment(this);
    fbLoginButton.setUserInfoChangedCallback(fbUserListener);
    fbLoginButton.setSessionStatusCallback(fbSessionListener);
    fbLoginButton.setOnErrorListener(loginFailedListener);
    // setFragment makes the Facebook button start its login from this fragment, so the results
    // come back through onActivityResult.
    fbLoginButton.setReadPermissions(Arrays.asList(Constants.FACEBOOK_READ_PERMISSIONS));

    googleButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        buttonFlipper.setDisplayedChild(VIEW_WAIT);
        initiateGoogleAuth();
      }
    });

    createLink.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Util.log(Log.INFO, LoginAccountFragment.class, "clicked_create_account");
        Intent intent = new Intent(getActivity(), LoginEmailActivity.class);
        // The result comes back with REQUEST_EMAIL_LOGIN, and the flipper stays on the buttons
        // meanwhile.
        startActivityForResult(intent, REQUEST_EMAIL_LOGIN);
      }
    });

    // Created here and attached only in onResume, which runs after onViewCreated.
    sellAdapter = new SellPagerAdapter(getChildFragmentManager());
  }

  @Override public void onResume() {
    // Attaching the pager on each resume restarts the auto-scroll from page 0.
    sellAdapter.setPager(sellPager, indicator);
    super.onResume();
    // A Google login still pending, for example after the consent screen has closed, is retried
    // without an activity so that no new prompt opens.
    if (googleAccount != null) {
      accountManager.getAuthToken(googleAccount, GOOGLE_AUTH_TYPE, null, false,
              googleTokenListener, null);
    }
  }

  @Override public void onPause() {
    // Detaching stops the scroll chain, so it does not keep running while the fragment is paused.
    sellAdapter.setPager(null, null);
    super.onPause();
  }

  public void setOnLoginListener(BTApplication.OnLoginListener<User> listener) {
    loginListener = listener;
  }

  @Override public void onActivityResult(int requestCode, int responseCode, Intent data) {
    if (requestCode == REQUEST_GOOGLE_CHOOSE) {
      googleAccount = null;

      // found an account, so obtain auth token for it
      if (responseCode == Activity.RESULT_OK) {
        // The chooser returns only a name, so the Account is found by comparing that name with
        // every account on the device. No match, or a result other than OK, returns the screen to
        // the buttons.
        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        Account[] googleAccounts = accountManager.getAccounts();
        for (Account acct : googleAccounts) {
          if (accountName.equals(acct.name)) {
            googleAccount = acct;
            break;
          }
        }
      }

      if (googleAccount != null) {
        obtainGoogleAuthToken(googleAccount);
      } else {
        buttonFlipper.setDisplayedChild(VIEW_LOGIN);
      }

    } else if (requestCode == REQUEST_GOOGLE_LOGIN) {
      // wait in the spinning state

    } else if (requestCode == REQUEST_EMAIL_LOGIN) {
      // A canceled email login leaves the screen unchanged, and a successful one passes on the
      // user that the data layer now holds.
      if (responseCode == Activity.RESULT_OK && loginListener != null) {
        loginListener.onUserLogin(App.getInstance().getDataLayer().getUser());
      }

    } else {
      // Any other request code belongs to the Facebook login. The wait state shows while the
      // button finishes the session, and the Facebook callbacks then either log in or bring the
      // buttons back.
      buttonFlipper.setDisplayedChild(VIEW_WAIT);
      fbLoginButton.onActivityResult(requestCode, responseCode, data);
    }
  }

  /**
   * Called while the wait state is showing, so every branch either goes on toward a token or flips
   * back to the buttons.
   */
  private void initiateGoogleAuth() {
    // get device google accounts, if any
    final Account[] googleAccounts
            = accountManager.getAccountsByType("com.google");

    // accounts found is one
    if (googleAccounts != null && googleAccounts.length == 1) {
      googleAccount = googleAccounts[0];
      obtainGoogleAuthToken(googleAccount);

      // accounts found is more than one
    } else if (googleAccounts != null && googleAccounts.length > 1) {
      showAccountChooser(googleAccounts);

      // accounts found is zero
    } else {
      buttonFlipper.setDisplayedChild(VIEW_LOGIN);
      showToast(getActivity().getString(R.string.error_google_account));
    }
  }

  private void obtainGoogleAuthToken(Account googleAccount) {
    // Passing the activity lets AccountManager open its own consent screen when the user has not
    // yet allowed the token, and the result still arrives in googleTokenListener.
    accountManager.getAuthToken(googleAccount, GOOGLE_AUTH_TYPE,
            null, getActivity(), googleTokenListener, null);
  }

  /**
   * Polls future once a second and counts timeout down. With timeout 3, the checks run with 3, 2
   * and 1 left, and if the future is still pending the call with 0 left shows the timeout toast
   * and the buttons.
   */
  private void waitForGoogleAuthToken(final AccountManagerFuture<Bundle> future, int timeout) {
    if (timeout == 0) {
      showToast(getActivity().getString(R.string.error_google_timeout));
      buttonFlipper.setDisplayedChild(VIEW_LOGIN);
    } else {
      // wait until user has authorized Joyride with google, so we can get token
      if (future.isDone()) {
        try {
          // try to obtain token from account manager after user logs in to google
          String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
          if (token != null) {
            AuthUtil.loginViaGoogle(googleAccount.name, token, serverResponseListener);
          } else {
            buttonFlipper.setDisplayedChild(VIEW_LOGIN);
          }

        } catch (Exception listenerFailed) {
        }
      } else if (future.isCancelled()) {
        buttonFlipper.setDisplayedChild(VIEW_LOGIN);
      } else {
        // future is not cancelled or done, so wait one second more and check again
        final int time = timeout-1;
        App.getScheduledExecutorService().schedule(new Runnable() {
          @Override public void run() {
            waitForGoogleAuthToken(future, time);
          }
        }, 1, TimeUnit.SECONDS);
      }
    }
  }

  private void showAccountChooser(final Account[] googleAccounts) {
    // The dialog items are the account names in array order, so the clicked index i picks the
    // matching Account.
    String[] accountNames = new String[googleAccounts.length];
    for (int i=0; i<googleAccounts.length; i++) {
      accountNames[i] = googleAccounts[i].name;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.title_choose_account);
    builder.setItems(accountNames, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
        googleAccount = googleAccounts[i];
        obtainGoogleAuthToken(googleAccount);
      }
    });
    builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
        buttonFlipper.setDisplayedChild(VIEW_LOGIN);
      }
    });
    // Back or a tap outside cancels the chooser as the button does.
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialogInterface) {
        buttonFlipper.setDisplayedChild(VIEW_LOGIN);
      }
    });

    builder.show();
  }
}
