/*
 * Dial pad fragment that builds a size-scaled keypad, collects digits into the mNumber display and
 * places calls or in-call actions through LemonDataExchange. Digit keys act on touch-down through
 * inputDigit, and after every touch-up a non-empty display starts a RematchOneTask, whose
 * RematchEvent reply fills mMatch. Event-bus registration lasts only from onResume to onPause. The
 * displayed text is mirrored in the static CallManager.cachedNumber so onCreateView can restore
 * it, while CallManager.previousNumber keeps the last dialled number for re-entry. Formatting goes
 * through an AsYouTypeFormatter fed one character at a time, or in the extern dial plan through
 * formatWithOptionalPrefix on the whole string.
 */
package com.lanvalio.ixound;

import android.app.Fragment;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;
import com.lanvalio.ixound.lemon.RematchOneTask;
import com.lanvalio.ixound.tools.NVXPhoneUtils;
import com.lanvalio.ixound.tools.NVXUtils;

import de.greenrobot.event.EventBus;

public class KeypadFragment extends Fragment implements View.OnTouchListener, View.OnLongClickListener {

    /**
     * Sizes computed once in onCreateView from the screen width and applied to every button's
     * digit, label and icon.
     */
    private int digitSp;
    private int labelSp;
    private int iconPx;

    // Cache for the view
    private View _view;

    // Manages the formatting for dialed digits
    private AsYouTypeFormatter mFormatter;

    // TextView that contains the phone number
    private TextView mNumber;
    // TextView that contains the potential match
    private TextView mMatch;

    // ImageView that contains the logo
    private ImageView mLogoView;

    // Set when the call button was long clicked
    private boolean mLongClicked;

    // Rematch at startup?
    private boolean rematchAtStartup;

    // Redial button
    private int mRedialId;
    /**
     * Both ids are looked up by name at runtime, and getIdentifier returns 0 when no such resource
     * exists, in which case setUpImageButton leaves the redial button alone and onTouch compares
     * view ids against 0.
     */
    private int mRedialDrawableId;

    public void onEvent(NVXEvent.CallWithCurrentNumberEvent e) {
        // Places a new call with whatever is displayed (never an in-call action) and remembers it
        // in previousNumber; an empty display does nothing.
        if (mNumber.getText().length() > 0) {
            CallManager.previousNumber = mNumber.getText().toString();
            LemonDataExchange.getDefault().makeCall(CallManager.previousNumber, null, false, LemonDataExchange.DialType.DIALER);
            clearNumber();
        }
    }

    public void onEvent(NVXEvent.ResetNumberEvent e) {
        clearNumber();
    }

    public void onEvent(NVXEvent.RematchEvent e) {
        // In the extern dial plan the match is always shown. Otherwise it is shown only if the
        // reply's username still equals the displayed text, so a late reply for an earlier number
        // clears mMatch instead.
        if (NVXPhoneUtils.getDefault().isExternDialPlan()) {
            mMatch.setText(e.rematchname);
        } else {
            // Ignore a match for a number that is no longer displayed
            if (NVXUtils.safeEquals(e.username, mNumber.getText().toString())) {
                mMatch.setText(e.rematchname);
            } else {
                mMatch.setText("");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because registration is tied to resume and pause, events posted while the fragment is
        // paused are not delivered here.
        EventBus.getDefault().register(this);
        if (rematchAtStartup) {
            rematchAtStartup = false;
            rematch(mNumber.getText().toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _view = inflater.inflate(R.layout.keypad_view, container, false);

        // Initialize based on size of primary window
        float scale = _view.getResources().getDisplayMetrics().density;
        int widthWindow = _view.getResources().getDisplayMetrics().widthPixels;
        int heightWindow = _view.getResources().getDisplayMetrics().heightPixels;

        // Tablet case (check if landscape mode)
        if (widthWindow > heightWindow) {
            widthWindow /= 2;
        }

        // Sizes scale from a 400 dp reference width. Example: density 2 and 1080 px give 540 dp
        // and a ratio of 1.35, so digits become 54 sp, labels 16 sp (16.2 truncated) and icons 129
        // px (129.6 truncated). In landscape only half the width is counted.
        float spRatio = (widthWindow / scale) / 400.0f;
        setDigitSp((int) (40.0f * spRatio));
        setLabelSp((int) (12.0f * spRatio));
        setIconPx((int) (48.0f * spRatio * scale));

        // Obtain redial info for this app
        mRedialId = getResources().getIdentifier("keypad_redial_button", "id", IxoundApplication.getInstance().getPackageName());
        mRedialDrawableId = getResources().getIdentifier("ic_redial", "drawable", IxoundApplication.getInstance().getPackageName());

        // Setup each of the keypad buttons
        setUpButton(R.id.keypad_1_button, R.string.digit_1);
        setUpButton(R.id.keypad_2_button, R.string.digit_2, R.string.label_2);
        setUpButton(R.id.keypad_3_button, R.string.digit_3, R.string.label_3);
        setUpButton(R.id.keypad_4_button, R.string.digit_4, R.string.label_4);
        setUpButton(R.id.keypad_5_button, R.string.digit_5, R.string.label_5);
        setUpButton(R.id.keypad_6_button, R.string.digit_6, R.string.label_6);
        setUpButton(R.id.keypad_7_button, R.string.digit_7, R.string.label_7);
        setUpButton(R.id.keypad_8_button, R.string.digit_8, R.string.label_8);
        setUpButton(R.id.keypad_9_button, R.string.digit_9, R.string.label_9);
        setUpButton(R.id.keypad_0_button, R.string.digit_0, R.string.label_0);
        setUpButton(R.id.keypad_star_button, R.string.digit_star, R.string.nil);
        setUpButton(R.id.keypad_hash_button, R.string.digit_hash, R.string.nil);
        setUpImageButton(R.id.keypad_clear_button, R.drawable.ic_clear);

        // Configuration dependent button for redial
        setUpImageButton(mRedialId, mRedialDrawableId);

        // Only the icon size is set for the call button; its image is not set here.
        setUpCallButton(R.id.keypad_call_button);
        // Get the phone number formatter
        mFormatter = NVXPhoneUtils.getDefault().getAsYouTypeFormatter();
        // Reset the formatter
        mFormatter.clear();

        mNumber = (TextView) _view.findViewById(R.id.phoneNumber);
        mMatch = (TextView) _view.findViewById(R.id.phoneMatch);
        mLogoView = (ImageView) _view.findViewById(R.id.logo_image);

        // Restores a number left in CallManager.cachedNumber. Separators are stripped and the
        // digits are fed through the formatter again, so the formatter's state matches the text
        // before the rematch that onResume triggers.
        if (!NVXUtils.stringEmpty(CallManager.cachedNumber)) {
            String stripped = PhoneNumberUtils.stripSeparators(CallManager.cachedNumber);
            setDigits(rewindFormatter(stripped));
            rematchAtStartup = true;
        }
        return _view;
    }

    private void setUpButton(int buttonID, int digitID) {
        // Both setUpButton overloads route touch and long-press events back to this fragment; this
        // one sets no label.
        View button = _view.findViewById(buttonID);
        button.setOnTouchListener(this);
        button.setOnLongClickListener(this);
        TextView digit = (TextView) button.findViewById(R.id.digit);
        digit.setText(digitID);
        digit.setTextSize(getDigitSp());
    }

    private void setUpButton(int buttonID, int digitID, int labelID) {
        View button = _view.findViewById(buttonID);
        button.setOnTouchListener(this);
        button.setOnLongClickListener(this);
        TextView digit = (TextView) button.findViewById(R.id.digit);
        digit.setText(digitID);
        digit.setTextSize(getDigitSp());

        TextView label = (TextView) button.findViewById(R.id.label);
        label.setText(labelID);
        label.setTextSize(getLabelSp());
    }

    private void setUpImageButton(int buttonID, int imageID) {
        // Non-positive ids skip setup entirely, which covers the 0 that getIdentifier returns for
        // a missing redial resource.
        if (buttonID > 0 && imageID > 0) {
            View button = _view.findViewById(buttonID);
            button.setOnTouchListener(this);
            button.setOnLongClickListener(this);
            int px = getIconPx();
            ImageView icon = (ImageView) button.findViewById(R.id.icon);
            icon.setLayoutParams(new FrameLayout.LayoutParams(px, px, Gravity.CENTER));
            icon.setImageResource(imageID);
        }
    }

    private void setUpCallButton(int buttonID) {
        View button = _view.findViewById(buttonID);
        button.setOnTouchListener(this);
        button.setOnLongClickListener(this);
        int px = getIconPx();
        ImageView icon = (ImageView) button.findViewById(R.id.icon);
        icon.setLayoutParams(new FrameLayout.LayoutParams(px, px, Gravity.CENTER));
    }

    public int getLabelSp() {
        return labelSp;
    }

    public void setLabelSp(int labelSp) {
        this.labelSp = labelSp;
    }

    public int getDigitSp() {
        return digitSp;
    }

    public void setDigitSp(int digitSp) {
        this.digitSp = digitSp;
    }

    public int getIconPx() {
        return iconPx;
    }

    public void setIconPx(int iconPx) {
        this.iconPx = iconPx;
    }

    /**
     * Handle key press and long press events that originate in this view.
     */
    // ********************** View.OnTouchListener implementation overrides
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Digits, clear and redial act on ACTION_DOWN; the call button acts on ACTION_UP so that a
        // long press can be told apart. Returning false leaves the event unconsumed, so the view's
        // own long-click detection still runs and onLongClick can fire.
        int resId = v.getId();

        // Handle the keypad numbers
        if (resId == R.id.keypad_0_button) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                inputDigit("0");
            }
        } else if (resId == R.id.keypad_1_button) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                inputDigit("1");
            }
        } else if (resId == R.id.keypad_2_button) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                inputDigit("2");
            }
        } else if (resId == R.id.keypad_3_button) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                inputDigit("3");
            }
        } else if (resId == R.id.keypad_4_button) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                inputDigit("4");
            }
        } else if (resId == R.id.keypad_5_button) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                inputDigit("5");
            }

        } else if (resId == R.id.keypad_6_button) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                inputDigit("6");
            }
        } else if (resId == R.id.keypad_7_button) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                inputDigit("7");
            }
        } else if (resId == R.id.keypad_8_button) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                inputDigit("8");
            }
        } else if (resId == R.id.keypad_9_button) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                inputDigit("9");
            }
        } else if (resId == R.id.keypad_star_button) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                inputDigit("*");
            }
        } else if (resId == R.id.keypad_hash_button) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                inputDigit("#");
            }
        } else if (resId == R.id.keypad_clear_button) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Erase the last digit of the phone number
                String stripped = PhoneNumberUtils.stripSeparators(mNumber.getText().toString());
                // Example: "12" gives n = 1 and rebuilds "1", while an empty display gives n = 0
                // and an empty rebuild, which setDigits turns into clearNumber.
                int n = stripped.length() - 1;
                if (n < 0) n = 0;
                // Clear by rewinding the number and reentering without the last digit
                setDigits(rewindFormatter(stripped.subSequence(0, n)));
                // Notify the backspace when no call is active
                if (!CallManager.callActive()) {
                    LemonDataExchange.getDefault().notifyBackDTMF();
                }
            }
        } else if (resId == R.id.keypad_call_button) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // With text, an active call receives an in-call action and previousNumber stays as
                // it was; otherwise a new call is placed and previousNumber saved. Either way the
                // display is cleared.
                if (mNumber.getText().length() > 0) {
                    if (CallManager.callActive()) {
                        LemonDataExchange.getDefault().makeInCallAction(mNumber.getText().toString(), LemonDataExchange.DialType.DIALER);
                    } else {
                        CallManager.previousNumber = mNumber.getText().toString();
                        LemonDataExchange.getDefault().makeCall(CallManager.previousNumber, null, false, LemonDataExchange.DialType.DIALER);
                    }
                    clearNumber();
                } else if (mLongClicked) {
                    mLongClicked = false;
                } else {
                    // Outside the "aa" flavor an empty press refills the last dialled number. The
                    // refill happens on this same ACTION_UP, so the block after the branches sees
                    // a non-empty display and rematches it at once.
                    if (!Configurator.productFlavor("aa")) {
                        // Re-enter last valid phone number, will be rematched immediately
                        setDigits(rewindFormatter(CallManager.previousNumber));
                        CallManager.previousNumber = "";
                    }
                }
            }
        } else if (resId == mRedialId) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Redial the last number
                redial();
            }
        }
        // Runs after every branch for any key. A non-empty display clears previousNumber and
        // starts a rematch; when a call was just placed, the display is already empty, so the
        // previousNumber it set survives.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Give immediate match feedback
            if (mNumber.getText().length() > 0) {
                CallManager.previousNumber = "";
                rematch(mNumber.getText().toString());
            }
            // 10 and 13 are the lengths of the two service codes compared below. On a match the
            // code stores preference values or toggles a mode through LemonDataExchange, shows a
            // toast and clears the display.
            int length = mNumber.getText().length();
            if (length == 10 || length == 13) {
                if (mNumber.getText().equals("**256349##")) {
                    IxoundApplication.storeInSharedPreference("ixoundTestModeAudio", true);
                    IxoundApplication.storeInSharedPreference(":runtime:/alsa/plugins/speex/0/agc_bypass_disable", false);
                    IxoundApplication.storeInSharedPreference(":runtime:/alsa/plugins/sabf/5/use_fmat_disable", false);
                    Toast.makeText(getActivity(), "show Audio Lab controls in sound Menu", Toast.LENGTH_SHORT).show();
                    clearNumber();
                } else if (mNumber.getText().equals("##236466633**")) {
                    if (LemonDataExchange.getDefault().testToggleAdminMode()) {
                        Toast.makeText(getActivity(), "Admin Mode ON", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "Admin Mode OFF", Toast.LENGTH_SHORT).show();
                    }
                    clearNumber();
                }
            }
        }
        return false;
    }

    /**
     * Resets the format.
     * Places the front part of the string in the formatter to get overall
     * behaviour of numbers replacing each other rather than jumping to the next position
     *
     * @param number telephone number to process
     */
    private String rewindFormatter(CharSequence number) {
        // Clearing first makes the result depend only on number, never on earlier input. The
        // extern dial plan formats the whole string at once; otherwise each character is fed and
        // the last output kept, so an empty input returns "".
        mFormatter.clear();
        String formattedNumber = "";
        if (NVXPhoneUtils.getDefault().isExternDialPlan()) {
            formattedNumber = number.toString();
            formattedNumber = NVXPhoneUtils.isPhoneNumber(formattedNumber) ? NVXPhoneUtils.getDefault().formatWithOptionalPrefix(formattedNumber) : formattedNumber;
        } else {
            for (int i = 0; i < number.length(); i++) {
                formattedNumber = mFormatter.inputDigit(number.charAt(i));
            }
        }
        return formattedNumber;
    }

    /**
     * Clear the displayed number and match.
     */
    private void clearNumber() {
        // Display, match, formatter and cached number are reset together so that a later restore
        // or rematch sees no stale text, and the logo reappears whenever the number is empty.
        mNumber.setText("");
        mMatch.setText("");
        mFormatter.clear();
        CallManager.cachedNumber = "";
        mLogoView.setVisibility(View.VISIBLE);
    }

    /**
     * Input a digit to the displayed phone number.
     */
    private void inputDigit(String digit) {
        // Strings that are not exactly one character long are ignored. The new text is cached in
        // CallManager.cachedNumber, and the logo is hidden while a number is shown.
        if (digit.length() == 1) {
            String fnumber;
            // Example in the extern dial plan: display "12" plus digit "3" gives "123",
            // reformatted only if isPhoneNumber accepts it. Otherwise the formatter appends to its
            // own state, which must match the displayed text.
            if (NVXPhoneUtils.getDefault().isExternDialPlan()) {
                fnumber = mNumber.getText().toString() + digit;
                fnumber = NVXPhoneUtils.isPhoneNumber(fnumber) ? NVXPhoneUtils.getDefault().formatWithOptionalPrefix(fnumber) : fnumber;
            } else {
                // formatter needs character
                fnumber = mFormatter.inputDigit(digit.charAt(0));
            }
            mNumber.setText(fnumber);
            CallManager.cachedNumber = fnumber;
            if (!CallManager.callActive()) {
                LemonDataExchange.getDefault().notifyDTMF(digit);
            }
            mLogoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set the given digits to display to the user for the phone number.
     */
    private void setDigits(String digits) {
        // Empty text goes through clearNumber so the formatter and cache are reset too, not just
        // the display.
        if (digits.length() == 0) {
            clearNumber();
        } else {
            mNumber.setText(digits);
            CallManager.cachedNumber = digits;
            mLogoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handle long click on this view.  This might either do nothing (return
     * false), or perform an action and return true.
     */
    // ********************** View.OnLongClickListener implementation overrides
    @Override
    public boolean onLongClick(View view) {
        int id = view.getId();
        switch (id) {
            // The touch already entered a 0 on ACTION_DOWN, so the last stripped character is
            // dropped and "+" appended; "120" becomes "12+" before reformatting. setPressed(false)
            // releases the key's pressed look.
            case R.id.keypad_0_button:
                // Replace the last digit (the 0 entered on touch) with +
                String stripped = PhoneNumberUtils.stripSeparators(mNumber.getText().toString());
                int n = stripped.length() - 1;
                if (n < 0) n = 0;
                setDigits(rewindFormatter(stripped.subSequence(0, n).toString() + "+"));
                view.setPressed(false);
                break;
            // Calls voicemail and discards the typed digits, including the 1 added on touch.
            case R.id.keypad_1_button:
                LemonDataExchange.getDefault().callVoicemail();
                clearNumber();
                break;
            case R.id.keypad_clear_button:
                clearNumber();
                view.setPressed(false);
                break;
            // Dials with the third makeCall argument set to true, where the short press passes
            // false, and sets mLongClicked so the following ACTION_UP does not refill
            // previousNumber.
            case R.id.keypad_call_button:
                if (mNumber.getText().length() > 0) {
                    CallManager.previousNumber = mNumber.getText().toString();
                    LemonDataExchange.getDefault().makeCall(CallManager.previousNumber, null, true, LemonDataExchange.DialType.DIALER);
                    clearNumber();
                    mLongClicked = true;
                }
                break;
            // Other keys are not consumed, so their long press is left to the system.
            default:
                return false;
        }
        return true;
    }

    private void redial() {
        /* Only redial if the number field is empty */
        if (mNumber.getText().length() == 0) {
            // The number comes from the ixoundLastNumberRedial preference rather than
            // CallManager.previousNumber; an empty stored value leaves the display unchanged.
            String previousNumber = IxoundApplication.getPrefs().getString("ixoundLastNumberRedial", "");
            if (!NVXUtils.stringEmpty(previousNumber))
                setDigits(rewindFormatter(previousNumber));
        }
    }


    /**
     * Rematch the given number against the contacts.
     */
    private void rematch(String phoneNumber) {
        // The extern dial plan strips the prefix before searching; otherwise the displayed text is
        // searched exactly as shown.
        String searchNumber = NVXPhoneUtils.getDefault().isExternDialPlan() ? NVXPhoneUtils.getDefault().stripPrefix(phoneNumber) : phoneNumber;
        RematchOneTask rematchTask = new RematchOneTask();
        rematchTask.execute(searchNumber);
    }
}
