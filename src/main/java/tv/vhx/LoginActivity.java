/*
 * Runs a staged sign-in screen in which one input field first takes an email and then a password.
 * The email is posted to the server, and the status of the reply picks the next stage: password
 * entry, a "not subscribed" toast, or a waiting panel while a background thread polls a status
 * URL. A password is exchanged for a token, which is followed by either a branded access check or
 * a library download, and then the home screen opens after a minimum display time. The stage
 * field, with its one-step history in previousStage, is the shared state read by back presses, the
 * text watcher and the editor-action handler. Message panels slide in and out through chained
 * animator listeners that share lastContent.
 */
package tv.vhx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;

import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.vhx.api.ListHolder;
import tv.vhx.api.LoginResponse;
import tv.vhx.api.RestClient;
import tv.vhx.api.TokenHolder;
import tv.vhx.api.legacy.retrofit.LegacyCallback;
import tv.vhx.api.legacy.retrofit.RetrofitError;
import tv.vhx.api.models.authentication.OAuthToken;
import tv.vhx.branded.BrandedManager;
import tv.vhx.home.HomeActivity;
import tv.vhx.model.VHXItem;
import tv.vhx.tablet.HomeTabletActivity;
import tv.vhx.util.AnimationsContainer;
import tv.vhx.util.Branded;
import tv.vhx.util.LoggerHelper;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.ToastHelper;
import tv.vhx.util.connectivity.NetworkHelper;
import tv.vhx.util.ui.LegacyDisableViewClickHelper;

/**
 * Registers itself as the text watcher and editor-action listener of the single field, whose
 * meaning depends on the current stage.
 */
public class LoginActivity extends BaseActivity implements TextWatcher, AutoCompleteTextView.OnEditorActionListener {

    /**
     * Each panel starts fully transparent and is faded by the animation classes; the alpha of
     * forgot doubles as state, since onNextStage treats a value above 0.8 as "forgot is on offer".
     */
    private View msgLearnMore, msgMissing, msgSuccess, forgot, msgForgot, msgScreen, loginOverlay;
    private TextView title;
    private ImageView next;
    private AutoCompleteTextView field;
    /**
     * previousStage holds exactly one step back, set only by setStage; onBackPressed restores it
     * for every stage except USER, PASSWORD, NO_ACCESS and SUCCESS.
     */
    private Stage stage, previousStage;
    /**
     * Kept as a single instance so a second back press while it is still showing can be recognised
     * as a request to quit.
     */
    private Toast quitMessage;

    /**
     * Non-null once polling has started; it is cancelled on pause and on back, and a new thread is
     * created on resume because a finished Thread cannot be restarted.
     */
    private CheckThread checkThread;
    /**
     * Set from the server's status URL with its first character dropped, then passed to every
     * checkStatus call.
     */
    private String statusUrl;

    /**
     * Gate for onNextStage, raised by afterTextChanged and lowered whenever the next button is
     * dimmed or hidden.
     */
    private boolean allowedToProceed;

    private AnimationsContainer.FramesSequenceAnimation progressAnimation;
    /**
     * Stamped when the success animation begins; the proceed delays subtract the elapsed time from
     * it, so a library arriving 900 ms later waits 2500 - 900 = 1600 ms more.
     */
    private long startTime;
    /**
     * All three wait times are in milliseconds.
     */
    private int SUCCESS_WAIT_TIME = 2500;
    private int FAILURE_WAIT_TIME = 1000;
    private int CHECK_THREAD_WAIT_TIME = 5000;

    /**
     * Panel currently shown by ShowMessageAnimation, which HideMessageAnimation later fades out.
     */
    private View lastContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isBranded = BrandedManager.INSTANCE.isBranded();

        setContentView(R.layout.activity_login);

        // Initialize
        stage = Stage.USER;
        setStatusBarColor(Color.TRANSPARENT, -1);
        TextView needAccount = findViewById(R.id.login_need_account);
        title = findViewById(R.id.login_title);
        field = findViewById(R.id.login_field);
        forgot = findViewById(R.id.login_forgot);
        msgScreen = findViewById(R.id.login_msg_screen);
        msgLearnMore = findViewById(R.id.login_msg_learn_more);
        msgMissing = findViewById(R.id.login_msg_missing);
        msgForgot = findViewById(R.id.login_msg_forgot);
        msgSuccess = findViewById(R.id.login_msg_success);
        loginOverlay = findViewById(R.id.login_overlay);

        next = findViewById(R.id.login_next);
        needAccount.setText(getText(R.string.need_account));
        field.addTextChangedListener(this);
        field.setOnEditorActionListener(this);
        // The next button starts dimmed and proceeding stays blocked until the text watcher
        // accepts the input.
        ViewCompat.setAlpha(next, 0.2f);
        allowedToProceed = false;
        ViewCompat.setAlpha(forgot, 0f);
        ViewCompat.setAlpha(msgScreen, 0f);
        ViewCompat.setAlpha(msgLearnMore, 0f);
        ViewCompat.setAlpha(msgMissing, 0f);
        ViewCompat.setAlpha(msgForgot, 0f);
        ViewCompat.setAlpha(msgSuccess, 0f);
        // Pushes the message screen down by the header height so the show animation can slide it
        // up to zero.
        int offset = getResources().getDimensionPixelSize(R.dimen.login_header_height);
        ViewCompat.setTranslationY(msgScreen, offset);

        String[] preload = new String[0];
        // The adapter has no entries, so the auto-complete field never offers suggestions.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, 0, preload);
        field.setAdapter(adapter);
        disableSelection(field);
        // Focusing the field in the password stage wipes it, so a retry after a rejected password
        // starts empty.
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && stage == Stage.PASSWORD)
                    field.setText("");
            }
        });

        // Branded builds replace the learn-more texts and hide the button that links to the
        // external page.
        if(isBranded) {
            ((TextView) msgLearnMore.findViewById(R.id.learn_more_title)).setText("How to watch\n" + getString(R.string.svod_title));
            ((TextView) msgLearnMore.findViewById(R.id.learn_more_description)).setText("In order to watch videos with this app, you must be an existing subscriber");
            findViewById(R.id.learn_more_button).setVisibility(View.GONE);
        }

        quitMessage = Toast.makeText(this, R.string.quit_message, Toast.LENGTH_LONG);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Polling is needed only while waiting on the server (payment or password reset); onPause
        // stops it, so it is restarted here.
        if (stage == Stage.MISSING || stage == Stage.FORGOT) {
            checkThread = new CheckThread();
            checkThread.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancel check thread
        if (checkThread != null) {
            checkThread.cancel();
        }

        // Hides the keyboard so it does not stay open over the next activity or after returning.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    /**
     * Polling is cancelled first in every stage. In USER, the first press shows the quit toast and
     * a press while it is still visible leaves. SUCCESS ignores back so the pending home
     * transition is not disturbed.
     */
    @Override
    public void onBackPressed() {
        if (checkThread != null) {
            checkThread.cancel();
        }
        if (stage == Stage.USER) {
            if (quitMessage != null) {
                if (!quitMessage.getView().isShown()) {
                    quitMessage.show();
                } else {
                    quitMessage.cancel();
                    super.onBackPressed();
                }
            }
        } else if (stage == Stage.PASSWORD) {
            backToUser();
        } else if (stage == Stage.NO_ACCESS) {
            // Both animation classes start themselves in their constructors, so the instance is
            // not kept.
            new HideMessageAnimation();
            backToUser();
        } else if (stage != Stage.SUCCESS) {
            setStage(previousStage);
            new HideMessageAnimation();
        }
    }

    /**
     * Returns the field to email mode: it is cleared, next is dimmed to 0.2, forgot is hidden and
     * proceeding is blocked until a valid email is typed again.
     */
    private void backToUser() {
        setStage(Stage.USER);
        title.setText(R.string.login_caps);
        field.setHint(getString(R.string.login_email_hint));
        field.setText("");
        // The class and variation flags use separate bits, so adding them gives the same value as
        // OR-ing them.
        field.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        field.clearFocus();
        ViewCompat.animate(next).alpha(0.2f).setDuration(300);
        ViewCompat.animate(forgot).alpha(0f).setDuration(300);
        allowedToProceed = false;
    }

    /**
     * The stage is set to FORGOT before the body is built because getLoginBody adds the
     * forgot_password flag only in that stage.
     */
    public void onForgotPressed(View view) {
        LegacyDisableViewClickHelper.INSTANCE.disableMultipleClicks(view);
        setStage(Stage.FORGOT);
        new ShowMessageAnimation(msgForgot);
        showLoadingDialog();
        RestClient.getApiServices().getLogin(getLoginBody()).enqueue(forgotCallback);
    }

    public void onNeedAccountPressed(View view) {
        LegacyDisableViewClickHelper.INSTANCE.disableMultipleClicks(view);
        setStage(Stage.LEARN_MORE);
        new ShowMessageAnimation(msgLearnMore);
    }

    public void onLearnMorePressed(View view) {
        LegacyDisableViewClickHelper.INSTANCE.disableMultipleClicks(view);
        // Opens the discovery page in whatever app handles the view intent.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://streaming.example/discover"));
        startActivity(i);
    }

    public void onStartOverPressed(View view) {
        LegacyDisableViewClickHelper.INSTANCE.disableMultipleClicks(view);
        onBackPressed();
    }

    /**
     * The stage is forced to PASSWORD without touching previousStage, so the following
     * onBackPressed takes its PASSWORD branch back to email entry; the hide animation runs here
     * because that branch does not hide anything.
     */
    public void onStartOverPressedFromForgot(View view) {
        stage = Stage.PASSWORD;
        new HideMessageAnimation();
        onBackPressed();
    }

    /**
     * A missing network connection stops it first. When the forgot link is visible, pressing next
     * sends a reset request instead. Otherwise it acts only if the input passed validation, and
     * then by stage: it posts the email, requests a token with the password, or opens learn-more.
     */
    public void onNextStage(View view) {
        if (!NetworkHelper.isNetworkAvailable(this)) {
            ToastHelper.showToast(view.getContext(), R.string.no_internet_connection);
            return;
        }
        if (ViewCompat.getAlpha(forgot) > 0.8f) {
            onForgotPressed(forgot);
            return;
        }
        if (!allowedToProceed)
            return;
        String text = field.getText().toString().trim();
        // The loose ".+@.+" check repeats the stricter validation in afterTextChanged; the email
        // is saved before the request because getLoginBody reads it back from Preferences.
        if (stage == Stage.USER && Pattern.matches(".+@.+", text)) {
            Preferences.with(this).setUserEmail(text);
            showLoadingDialog();
            RestClient.getApiServices().getLogin(getLoginBody()).enqueue(emailCallback);
        } else if (stage == Stage.PASSWORD) {
            showLoadingDialog();
            // getLoginMap builds the token request options from the typed password.
            Map<String, String> options = RestClient.getLoginMap(this, text);
            RestClient.getApiServices().fetchToken(options).enqueue(tokenCallback);
        } else if(stage == Stage.NO_ACCESS) {
            onNeedAccountPressed(null);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Callbacks

    private final LegacyCallback<TokenHolder> emailCallback = new LegacyCallback<TokenHolder>() {
        // The server reports a known account as an error status, so a successful reply only closes
        // the dialog.
        @Override
        public void success(TokenHolder tokenHolder, Response response) {
            dismissLoadingDialog();
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            dismissLoadingDialog();
            if (retrofitError.getResponse() == null) return;
            final int statusCode = retrofitError.getResponse().code();
            if (statusCode == 401) {
                // Reveal password
                LoginResponse r = retrofitError.bodyAs(LoginResponse.class);
                Preferences.with(LoginActivity.this).setUserDetails(r.user);
                // Given the user name "Ana Maria" this reads "Welcome Back, Ana!"; an empty name
                // gives "Welcome Back!".
                title.setText("Welcome Back" + getFirstName(Preferences.with(LoginActivity.this).getUserName()) + "!");
                field.setHint(getString(R.string.login_password_hint));
                field.setText("");
                field.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Switching to a password input type can change the typeface, so the default one
                // is set again.
                field.setTypeface(Typeface.DEFAULT);
                setStage(Stage.PASSWORD);
                // Forgot shows and next hides until the password is longer than five characters.
                ViewCompat.animate(forgot).alpha(1f).setDuration(300).setStartDelay(100);
                ViewCompat.animate(next).alpha(0f).setDuration(100);
                allowedToProceed = false;
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Forces the keyboard open so the user can type the password straight away.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else if (statusCode == 404) {
                // Customer can't be found
                ToastHelper.showToast(LoginActivity.this, R.string.subscription_not_subscribed);
            } else if (statusCode == 405) {
                // Customer exists but not paid
                setStage(Stage.MISSING);
                TextView missingText = msgMissing.findViewById(R.id.missing_msg_text);
                if (missingText != null) {
                    missingText.setText(getString(R.string.subscription_waiting_email, Preferences.with(LoginActivity.this).getUserEmail()));
                }
                new ShowMessageAnimation(msgMissing);
                LoginResponse r = retrofitError.bodyAs(LoginResponse.class);
                Preferences.with(LoginActivity.this).setUserDetails(r.user);
                // Polling starts here and continues until checkCallback gets a reply other than
                // 202, or the thread is cancelled.
                statusUrl = r.statusUrl.substring(1);
                checkThread = new CheckThread();
                checkThread.start();
            }
        }
    };

    private final LegacyCallback<TokenHolder> forgotCallback = new LegacyCallback<TokenHolder>() {
        @Override
        public void success(TokenHolder tokenHolder, Response response) {
            dismissLoadingDialog();
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            dismissLoadingDialog();
            if (retrofitError.getResponse() == null) return;
            if (retrofitError.getResponse().code() == 405) {
                // Reset password link email has been sent
                LoginResponse r = retrofitError.bodyAs(LoginResponse.class);
                Preferences.with(LoginActivity.this).setUserDetails(r.user);
                statusUrl = r.statusUrl.substring(1);
                checkThread = new CheckThread();
                checkThread.start();
            }
        }
    };

    private final LegacyCallback<TokenHolder> tokenCallback = new LegacyCallback<TokenHolder>() {
        @Override
        public void success(TokenHolder tokenHolder, Response response) {
            LoggerHelper.debugLog(this, "token success");

            Preferences.with(LoginActivity.this).setToken(tokenHolder);
            String userId = response.header("X-User-Id");
            Preferences.with(LoginActivity.this).setUserId(userId);

            if (BrandedManager.INSTANCE.isBranded()) {
                RestClient.getApiServices().checkBranded(Preferences.with(LoginActivity.this)
                        .getUserIdOrNone(), getSubscriptionHref()).enqueue(brandedCallback);
            } else {
                onSuccess();
                RestClient.getApiServices().fetchLibrary(1).enqueue(libraryCallback);
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            dismissLoadingDialog();
            LoggerHelper.debugLog(this, "token failure, " + retrofitError.getMessage());
            if (retrofitError.getResponse() == null) return;
            // A 401 reply means a wrong password: next is hidden and forgot is offered in its
            // place.
            if (retrofitError.getResponse().code() == 401) {
                ToastHelper.showToast(LoginActivity.this, R.string.wrong_password);
                ViewCompat.animate(next).alpha(0f).setDuration(100);
                ViewCompat.animate(forgot).alpha(1f).setDuration(300).setStartDelay(100);
                allowedToProceed = false;
                field.clearFocus();
            }
        }
    };

    private final LegacyCallback<ResponseBody> brandedCallback = new LegacyCallback<ResponseBody>() {
        @Override
        public void success(ResponseBody responseBody, Response response) {
            if (response.code() != HttpURLConnection.HTTP_OK) {
                // Log user out
                dismissLoadingDialog();
                Preferences.with(LoginActivity.this).clearAll();
                LoginActivity.this.onNeedAccountPressed(null);
            } else {
                onSuccess();
                // On this path no library is fetched before moving on.
                proceed(SUCCESS_WAIT_TIME - (System.currentTimeMillis() - startTime), false);
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            dismissLoadingDialog();
            // Log user out
            Preferences.with(LoginActivity.this).clearAll();
            LoginActivity.this.onNeedAccountPressed(null);

            setStage(Stage.NO_ACCESS);
        }
    };

    private final LegacyCallback<ListHolder<VHXItem>> libraryCallback = new LegacyCallback<ListHolder<VHXItem>>() {
        @Override
        public void success(ListHolder<VHXItem> itemListHolder, Response response) {
            // All items are stored inside one transaction, so they are written together.
            ActiveAndroid.beginTransaction();
            for (VHXItem item : itemListHolder.elements) {
                item.store();
            }
            ActiveAndroid.setTransactionSuccessful();
            ActiveAndroid.endTransaction();
            // If more time has already passed than the wait allows, the delay is negative, and
            // Handler treats it as zero.
            proceed(SUCCESS_WAIT_TIME - (System.currentTimeMillis() - startTime), false);
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // A failed library fetch still opens the home screen, only sooner.
            proceed(FAILURE_WAIT_TIME - (System.currentTimeMillis() - startTime), true);
        }
    };

    // Animations

    private class ShowMessageAnimation extends ViewPropertyAnimatorListenerAdapter {
        private int step = 1;

        public ShowMessageAnimation(View view) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
            lastContent = view;
            lastContent.setFocusable(true);
            lastContent.setClickable(true);
            // Calling the listener directly runs step 1 without waiting for an animation to end.
            onAnimationEnd(view);
        }

        @Override
        public void onAnimationEnd(View view) {
            // On tablets the overlay fade is issued again at every step.
            if (SizeHelper.isTablet(view.getContext())) {
                ViewCompat.animate(loginOverlay).alpha(1f).setDuration(200);
            }
            switch (step++) {
                case 1:
                    ViewCompat.animate(msgScreen).alpha(1f).setDuration(200).setListener(this);
                    break;
                case 2:
                    ViewCompat.animate(msgScreen).translationY(0f).setDuration(300).setListener(this);
                    break;
                case 3:
                    ViewCompat.animate(lastContent).alpha(1f).setDuration(200).setListener(this);
                    break;
            }
        }
    }

    private class HideMessageAnimation extends ViewPropertyAnimatorListenerAdapter {
        /**
         * The counter starts at 0 and is pre-incremented, so the steps run 1 to 3, reversing the
         * show chain: fade the panel, slide the screen down, then fade the screen.
         */
        private int step = 0;

        public HideMessageAnimation() {
            // Falls back to the learn-more panel when no panel has been shown yet.
            if (lastContent == null) lastContent = msgLearnMore;
            lastContent.setFocusable(false);
            lastContent.setClickable(false);
            onAnimationEnd(lastContent);
        }

        @Override
        public void onAnimationEnd(View view) {
            if (SizeHelper.isTablet(view.getContext())) {
                ViewCompat.animate(loginOverlay).alpha(0f).setDuration(200);
            }
            switch (++step) {
                case 1:
                    ViewCompat.animate(lastContent).alpha(0f).setDuration(200).setListener(this);
                    break;
                case 2:
                    int offset = getResources().getDimensionPixelSize(R.dimen.login_header_height);
                    ViewCompat.animate(msgScreen).translationY(offset).setDuration(300).setListener(this);
                    break;
                case 3:
                    ViewCompat.animate(msgScreen).alpha(0f).setDuration(200).setListener(this);
                    break;
            }
        }
    }

    // Utils

    private enum Stage {

        USER, LEARN_MORE, MISSING, PASSWORD, FORGOT, SUCCESS, NO_ACCESS
    }

    /**
     * Every stage change made through this method records the old stage for onBackPressed; writing
     * stage directly skips that record.
     */
    private void setStage(Stage stage) {
        this.previousStage = this.stage;
        this.stage = stage;
    }

    // Build the JSON body for the login requests
    private RequestBody getLoginBody() {
        final String FORGOT = "\"forgot_password\": \"1\", ";
        String body;
        // CheckThread also calls this method from a background thread, which has no Looper until
        // one is prepared here.
        if (Looper.myLooper() == null) Looper.prepare();
        try {
            body = "{\"user\": {\"email\": \"" + Preferences.with(this).getUserEmail() + "\"}, "
                    + (stage == Stage.FORGOT ? FORGOT : "")
                    + "\"client_id\": \"" + getString(R.string.client_id) + "\", "
                    + "\"client_secret\": \"" + getString(R.string.client_secret) + "\"}";
            return RequestBody.create(MediaType.parse("application/json"), body.getBytes("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    // Disable the text selection action mode of the field
    private void disableSelection(EditText view) {
        // When onCreateActionMode returns false the selection action mode never starts, so no copy
        // or paste menu appears.
        view.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    // Format first name for the welcome back title
    private String getFirstName(String name) {
        // Given "  " the split yields an empty first token and the method returns "", so no ", "
        // is added to the title.
        String first = name.split("\\s+")[0].trim();
        return first.isEmpty() ? "" : ", " + first;
    }

    /**
     * Shows the success panel with a frame-based progress wheel and stamps startTime, which the
     * proceed delays are measured from.
     */
    private void onSuccess() {
        dismissLoadingDialog();
        setStage(Stage.SUCCESS);
        // Show animation screen
        ViewCompat.animate(msgSuccess).alpha(1f).setDuration(200).setListener(null);
        if (SizeHelper.isTablet(this)) {
            ViewCompat.animate(loginOverlay).alpha(1f).setDuration(200);
        }
        ImageView progressWheel = msgSuccess.findViewById(R.id.login_msg_success_canvas);
        progressAnimation = AnimationsContainer.getInstance().createProgressDialogAnim(progressWheel);
        progressAnimation.start();
        startTime = System.currentTimeMillis();
    }

    private String getSubscriptionHref() {
        // Builds the customer URL from the user id and the branded id; Locale.US keeps the %d
        // digits in ASCII.
        return String.format(Locale.US, "https://api.streaming.example/customers/%s?subscription=https://api.streaming.example/subscriptions/%d", Preferences.with(this).getUserIdOrNone(), Branded.INSTANCE.getId());
    }

    private void proceed(long time, boolean bypass) {
        // The work is posted to the main looper because callers may run off the UI thread, and
        // activity work must run on the UI thread.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressAnimation != null) {
                    progressAnimation.stop();
                }
                Class activityClass = SizeHelper.isTablet(LoginActivity.this) ? HomeTabletActivity.class : HomeActivity.class;
                Intent homeIntent = new Intent(LoginActivity.this, activityClass);
                // CLEAR_TOP removes activities above an existing home instance, and finish()
                // removes this screen from the back stack.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                finish();
            }
        }, time);
    }

    // Check if user already paid on the website
    private class CheckThread extends Thread {

        /**
         * Volatile because the main thread sets it, through cancel or the callback, while this
         * thread reads it.
         */
        private volatile boolean canceled;

        @Override
        public void run() {
            while (true) {
                try {
                    if (canceled) break;

                    RestClient.getApiServices().checkStatus(getLoginBody(), statusUrl).enqueue(checkCallback);

                    sleep(CHECK_THREAD_WAIT_TIME);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void cancel() {
            canceled = true;
        }

        private final LegacyCallback<OAuthToken> checkCallback = new LegacyCallback<OAuthToken>() {
            @Override
            public void success(OAuthToken oAuthToken, Response response) {
                // Only the first reply that is not 202 counts; a slower one may follow it.
                if (response.code() != 202 && !canceled) {
                    setStage(Stage.SUCCESS);
                    // Show animation screen
                    new ShowMessageAnimation(msgSuccess);

                    ImageView progressWheel = msgSuccess.findViewById(R.id.login_msg_success_canvas);
                    progressAnimation = AnimationsContainer.getInstance().createProgressDialogAnim(progressWheel);
                    progressAnimation.start();
                    startTime = System.currentTimeMillis();

                    Preferences.with(LoginActivity.this).setPrivateOAuthToken(oAuthToken);
                    String userId = response.header("X-User-Id");
                    Preferences.with(LoginActivity.this).setUserId(userId);
                    RestClient.getApiServices().fetchLibrary(1).enqueue(libraryCallback);

                    canceled = true;
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // A failed check behaves like a back press, which cancels the thread and restores
                // the previous stage.
                onBackPressed();
            }
        };

    }

    // Not used

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (stage == Stage.USER) {
            // Check if email is valid
            boolean valid = Pattern.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}", s.toString().trim());
            if (valid && ViewCompat.getAlpha(next) != 1f) {
                ViewCompat.animate(next).alpha(1f).setDuration(300);
                allowedToProceed = true;
            }
            if (!valid && ViewCompat.getAlpha(next) == 1f) {
                ViewCompat.animate(next).alpha(0.2f).setDuration(300);
                allowedToProceed = false;
            }
        } else if (stage == Stage.PASSWORD) {
            // Six or more characters count as long enough. The button is shown only while its
            // alpha is below 0.8, so repeated keystrokes do not restart the animation.
            boolean longEnough = s.length() > 5;
            if (longEnough && ViewCompat.getAlpha(next) < 0.8f) {
                ViewCompat.animate(forgot).alpha(0f).setDuration(100);
                ViewCompat.animate(next).alpha(1f).setDuration(300).setStartDelay(100);
                allowedToProceed = true;
            }
            // Forgot having alpha zero marks the long-enough state, so this block runs only when
            // the password drops back to five characters or fewer.
            if (!longEnough && ViewCompat.getAlpha(forgot) == 0f) {
                ViewCompat.animate(forgot).alpha(1f).setDuration(300).setStartDelay(100);
                ViewCompat.animate(next).alpha(0f).setDuration(100);
                allowedToProceed = false;
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
            if (allowedToProceed)
                onNextStage(next);
            else if (stage == Stage.USER)
                Toast.makeText(LoginActivity.this, R.string.wrong_email, Toast.LENGTH_SHORT).show();
            else if (stage == Stage.PASSWORD) {
                Toast.makeText(LoginActivity.this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
                // The 200 ms delay moves focus to forgot after the keyboard hides and the toast
                // appears; clearing focus first stops the focus listener from wiping the field
                // later.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        field.clearFocus();
                        forgot.requestFocus();
                    }
                }, 200);
            } else if (stage == Stage.NO_ACCESS) {
                onNeedAccountPressed(null);
            }
        }
        return true;
    }

}
