/*
 * Builds a TV-style numeric keypad that collects a phone number, then a verification code, then
 * shows a success panel, all as children of one inflated layout switched by visibility and
 * animations. Grid key presses go through keyClickListener, which appends to or trims either the
 * phone field or the code field depending on the verifying flag. Text watchers on those two fields
 * drive the page changes: a complete phone number calls showVerification, and the code 1111 calls
 * showSuccess. showInputPage animates back to number entry, and resetKeyboard restores the first
 * page at once without animation.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.FocusGridView;
import com.zalveno.tvui.widget.FocusLinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberKeyboard extends LinearLayout {

    /**
     * Prefix for the debug log lines.
     */
    private String tag = "NumberKeyboard";

    private ImageView inputBackground;
    private TextView inputHint;
    private TextView phoneInput;
    private TextView hintText;
    private FocusGridView keyGrid;
    /**
     * The twelve key labels shown by KeyAdapter; the last entry is treated as backspace by
     * keyClickListener.
     */
    private List<String> keys;
    private FocusLinearLayout keyLayout;
    private Button changePhoneButton;
    private TextView phoneLabel, phoneNumber;
    private TextView verificationLabel;
    private TextView verificationInput;

    /**
     * Routes key presses: true sends digits to verificationInput, false to phoneInput; set by
     * showVerification and cleared by showInputPage and resetKeyboard.
     */
    private boolean verifying = false; // 是否正在输入验证码

    private FocusLinearLayout successLayout;
    private TextView successInfo;
    private Button knowButton;

    public NumberKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public NumberKeyboard(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Inflates the keyboard layout into this view and looks up its children.
     */
    private void initViews(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.layout_number_keyboard, this, true);
        setBackgroundResource(R.drawable.number_keyboard_bg);

        // Must run before KeyAdapter is set on the grid, because the adapter reads keys for its
        // count and labels.
        initKeys();

        inputHint = (TextView) this.findViewById(R.id.number_keyboard_input_hint_tv);
        inputBackground = (ImageView) this.findViewById(R.id.number_keyboard_input_bg_imgV);
        phoneInput = (TextView) this.findViewById(R.id.number_keyboard_tv);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("DBG", tag + " beforeTextChanged() ...");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("DBG", tag + " onTextChanged() ...");
            }

            @Override
            public void afterTextChanged(Editable s) {
                String phone = s.toString();
                Log.d("DBG", tag + " afterTextChanged() text: " + phone);

                // An input counts as complete at 11 or more characters, or at once if it is an
                // eight-digit number. For example "13812345678" matches the mobile pattern and
                // opens verification, "12345678901" shows the error hint, "5123456" (7 characters)
                // only hides the hint, and "51234567" opens verification at 8 characters.
                if (phone.length() >= 11 || isEightDigitNumber(phone)) {
                    if (isMobileNumber(phone) || isEightDigitNumber(phone)) {
                        showVerification();
                    } else {
                        hintText.setText("您输入的手机号码有误请重新输入");
                        hintText.setVisibility(VISIBLE);
                    }
                } else {
                    // INVISIBLE rather than GONE, so the hint line keeps its space in the layout.
                    hintText.setVisibility(INVISIBLE);
                }
            }
        });
        // Looked up after the watcher is attached; this works because the watcher only runs on
        // later text changes.
        hintText = (TextView) this.findViewById(R.id.number_keyboard_hint_tv);

        keyGrid = (FocusGridView) this.findViewById(R.id.number_keyboard_gv);
        keyGrid.setFocusHighlightDrawable(R.drawable.number_keyboard_selected);
        keyGrid.setFocusScale(1f, 1f);
        keyGrid.setFocusMovingDuration(50L);
        keyGrid.setAdapter(new KeyAdapter());

        keyLayout = (FocusLinearLayout) findViewById(R.id.number_keyboard_fsl);
        keyLayout.setFocusMovingDuration(50);
        keyLayout.setFocusHighlightDrawable(R.drawable.number_keyboard_selected);
        keyLayout.setFocusScale(1f, 1f);

        phoneLabel = (TextView) findViewById(R.id.number_keyboard_phone_text_tv);
        phoneNumber = (TextView) findViewById(R.id.number_keyboard_phone_number_tv);
        changePhoneButton = (Button) findViewById(R.id.number_keyboard_change_phone_btn);
        changePhoneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the old code first so it does not carry over; the empty text passes the
                // code watcher without effect.
                verificationInput.setText("");
                showInputPage();
            }
        });

        verificationLabel = (TextView) findViewById(R.id.number_keyboard_verification_text_tv);
        verificationInput = (TextView) findViewById(R.id.number_keyboard_verification_code_tv);
        verificationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                CharSequence code = verificationInput.getText();
                if (code != null) {
                    String verificationCode = code.toString();
                    // Nothing happens below 4 characters. At 4 or more the current code is toasted
                    // on every change, and only the exact text "1111" opens the success page, so a
                    // fifth digit must be deleted before a match is possible.
                    if (!TextUtils.isEmpty(verificationCode) && verificationCode.length() >= 4) {
                        String string = charSequence.toString();
                        Toast.makeText(getContext(), "验证码：" + string, Toast.LENGTH_LONG).show();

                        if (string.equals("1111")) {
                            showSuccess();
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        successLayout = (FocusLinearLayout) findViewById(R.id.number_keyboard_success_fsl);
        successLayout.setFocusMovingDuration(50);
        successLayout.setFocusHighlightDrawable(R.drawable.number_keyboard_selected);
        successLayout.setFocusScale(1f, 1f);
        successInfo = (TextView) findViewById(R.id.number_keyboard_success_info_tv);
        knowButton = (Button) findViewById(R.id.number_keyboard_know_btn);
        // Only logs the click; no page change follows.
        knowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("DBG", tag + " 知道了。。。");
            }
        });
    }

    /**
     * Fills keys in grid order "1" to "9", then "*", "0", "x", giving 12 entries; "*" is appended
     * like a digit when pressed.
     */
    private void initKeys() {
        keys = new ArrayList<>();
        for (int i = 1; i < 10; i++) {
            keys.add(i + "");
        }
        keys.add("*");
        keys.add("0");
        keys.add("x");
    }

    public static boolean isMobileNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }

        // Accepts exactly 11 digits whose first three are 130-139, 150-159 except 154, 170-179,
        // 180-189, or 147.
        String regExp = "^((13[0-9])|(15[0-35-9])|(18[0-9])|(17[0-9])|(147))\\d{8}$";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(phoneNumber);
        return m.matches();
    }

    public static boolean isEightDigitNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }

        // Accepts exactly 8 digits starting with 5, 6, 8 or 9.
        String regExp = "^(5|6|8|9)\\d{7}$";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(phoneNumber);
        return m.matches();
    }

    // 跳到成功显示页面
    private void showSuccess() {
        inputHint.setVisibility(GONE);
        phoneInput.setVisibility(GONE);
        inputBackground.setVisibility(GONE);
        hintText.setVisibility(GONE);
        keyGrid.setVisibility(GONE);
        keyLayout.setVisibility(GONE);
        verificationLabel.setVisibility(GONE);
        verificationInput.setVisibility(GONE);
        successInfo.setText(phoneNumber.getText() + "\n" + getResources().getString(R.string.success_info));
        successLayout.setVisibility(VISIBLE);
        successLayout.requestFocus();
        // refreshFocus on the focus layout runs after requestFocus so the layout's highlight
        // follows the new focus.
        successLayout.refreshFocus();
        knowButton.requestFocus();
    }

    // 跳到输入验证码页面
    private void showVerification() {
        // Set before the animations start, so key presses during the transition already go to the
        // code field.
        verifying = true;

        int[] numbers = new int[2];
        int[] input = new int[2];
        phoneNumber.getLocationOnScreen(numbers);
        phoneInput.getLocationOnScreen(input);

        // Slides the phone field down by the vertical gap between the two fields on screen; if
        // phoneNumber sits at y=400 and phoneInput at y=250 the field moves 150 pixels, ending
        // over the label it is swapped for.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, numbers[1] - input[1]);
        translateAnimation.setDuration(300);
        translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                inputHint.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                phoneNumber.setText(phoneInput.getText());
                // INVISIBLE keeps its place in the layout, so showInputPage can measure it again
                // for the reverse slide.
                phoneInput.setVisibility(View.INVISIBLE);
                phoneNumber.setVisibility(View.VISIBLE);

                hintText.setText("验证码已发送到您手机上，请注意查收");
                hintText.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        phoneInput.startAnimation(translateAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(400);
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                phoneLabel.setVisibility(View.VISIBLE);
                changePhoneButton.setVisibility(View.VISIBLE);
                verificationLabel.setVisibility(View.VISIBLE);
                verificationInput.setVisibility(View.VISIBLE);

                // Pressing up from the grid now moves to keyLayout.
                keyGrid.setNextFocusUpId(keyLayout.getId());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // One fade-in instance is shared by the four views shown for verification.
        phoneLabel.startAnimation(alphaAnimation);
        changePhoneButton.startAnimation(alphaAnimation);
        verificationLabel.startAnimation(alphaAnimation);
        verificationInput.startAnimation(alphaAnimation);

        AlphaAnimation alphaAnimation1 = new AlphaAnimation(1, 0);
        alphaAnimation1.setDuration(400);
        alphaAnimation1.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnimation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                inputBackground.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The input background fades out over 400 ms and is then hidden.
        inputBackground.startAnimation(alphaAnimation1);
    }

    // 跳到输入账号页面
    private void showInputPage() {
        int[] numbers = new int[2];
        int[] input = new int[2];
        phoneNumber.getLocationOnScreen(numbers);
        phoneInput.getLocationOnScreen(input);

        // Starts at the offset where showVerification left the field and animates to zero, so the
        // slide runs upward.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, numbers[1] - input[1], 0);
        translateAnimation.setDuration(300);
        translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                phoneNumber.setVisibility(View.INVISIBLE);
                phoneInput.setVisibility(View.VISIBLE);

                hintText.setVisibility(GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                inputHint.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        phoneInput.startAnimation(translateAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(250);
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                phoneLabel.setVisibility(View.INVISIBLE);
                changePhoneButton.setVisibility(View.INVISIBLE);
                verificationLabel.setVisibility(View.INVISIBLE);
                verificationInput.setVisibility(View.INVISIBLE);

                // Pressing up from the grid stays in the grid once the verification row is hidden.
                keyGrid.setNextFocusUpId(keyGrid.getId());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        phoneLabel.startAnimation(alphaAnimation);
        changePhoneButton.startAnimation(alphaAnimation);
        verificationLabel.startAnimation(alphaAnimation);
        verificationInput.startAnimation(alphaAnimation);

        AlphaAnimation alphaAnimation1 = new AlphaAnimation(0, 1);
        alphaAnimation1.setDuration(300);
        alphaAnimation1.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnimation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                inputBackground.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        inputBackground.startAnimation(alphaAnimation1);

        keyGrid.requestFocus();

        // Cleared right away, not after the animations, so the next key press edits the phone
        // number.
        verifying = false; // 改回输入账号键盘
    }

    /**
     * Jumps straight to the empty number-entry page with no animation, clearing all entered text.
     */
    public void resetKeyboard() {
        verifying = false; // 改回输入账号键盘
        keyGrid.setNextFocusUpId(keyGrid.getId());

        inputHint.setVisibility(VISIBLE);
        inputBackground.setVisibility(VISIBLE);
        // Clearing the text fires the phone watcher, which sets the hint INVISIBLE; the GONE set
        // below runs later and wins.
        phoneInput.setText("");
        phoneInput.setVisibility(VISIBLE);
        keyGrid.setVisibility(VISIBLE);
        keyLayout.setVisibility(VISIBLE);
        hintText.setVisibility(GONE);

        phoneLabel.setVisibility(INVISIBLE);
        phoneNumber.setText("");
        phoneNumber.setVisibility(INVISIBLE);
        changePhoneButton.setVisibility(INVISIBLE);
        verificationLabel.setVisibility(INVISIBLE);
        verificationInput.setText("");
        verificationInput.setVisibility(INVISIBLE);

        successLayout.setVisibility(INVISIBLE);
    }

    /**
     * Shared click handler for every grid key: the last key removes one character from the active
     * field, any other key appends its label.
     */
    private OnClickListener keyClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView textView = (TextView) view;
            Log.d("DBG", tag + " onClick() text: " + textView.getText());
            String text = textView.getText().toString();
            String inputText;
            if (verifying) {
                inputText = verificationInput.getText().toString();
                Log.d("DBG", "验证码：" + inputText);

                // Backspace on an empty field returns at once, so substring never gets a negative
                // end.
                if (text.equals(keys.get(keys.size() - 1))) { // x
                    if (TextUtils.isEmpty(inputText))
                        return;
                    verificationInput.setText(inputText.substring(0, inputText.length() - 1));
                } else {
                    verificationInput.setText(inputText + text);
                }
            } else {
                inputText = phoneInput.getText().toString();
                if (text.equals(keys.get(keys.size() - 1))) { // x
                    if (TextUtils.isEmpty(inputText))
                        return;
                    phoneInput.setText(inputText.substring(0, inputText.length() - 1));
                } else {
                    phoneInput.setText(inputText + text);
                }
            }
        }
    };

    /**
     * Serves the keys list to the focus grid, one inflated item per label; items carry no data or
     * ids.
     */
    class KeyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public Object getItem(int i) {
            return  null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (null == view) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_number_keyboard, viewGroup, false);
            }
            // A new holder is created on each call and tags itself on the view, so holderOf
            // returns that same new holder.
            NumberKeyboard.ItemHolder mViewHolder =  new NumberKeyboard.ItemHolder(view).holderOf(view);
            Log.d("DBG", "NumberKeyboard getView() mViewHolder: " + mViewHolder);
            TextView keyView = mViewHolder.findView(R.id.item_number_keyboard_tv);
            keyView.setText(keys.get(i));

            // The listener is set on the inner TextView, which is why keyClickListener can cast
            // the clicked view to TextView.
            keyView.setOnClickListener(keyClickListener);

            return view;
        }
    }

    /**
     * Caches child lookups of one item view by id; the constructor stores itself as the view's
     * tag.
     */
    class ItemHolder {

        private View itemView;
        private final SparseArray<View> views = new SparseArray<>();

        private ItemHolder(View view) {
            itemView = view;
            view.setTag(this);
        }

        public NumberKeyboard.ItemHolder holderOf(View view) {
            if (view == null) return new NumberKeyboard.ItemHolder(view);
            return (NumberKeyboard.ItemHolder) view.getTag();
        }

        /**
         * Looks up an id once with findViewById, then serves it from the SparseArray; the result
         * is cast to whatever type the caller expects.
         */
        public <T extends View> T findView(int id) {
            View view = views.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return (T) view;
        }
    }

}
