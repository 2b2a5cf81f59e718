/*
 * A single input field with two optional icon buttons, one clearing the text and one toggling
 * whether a password is shown. The layout, child views and eye icons are all looked up through
 * ResourceUtil by resource type and name. A text watcher shows or hides both icons as the text
 * becomes empty or non-empty. The toggle icon only appears once showPW has been called, so callers
 * pick the mode (showNormal, showPW or showPhone) after construction.
 */
package com.galravio.mgamesdk.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galravio.mgamesdk.util.ResourceUtil;

/**
 * 自定义管理有删除和显示密码按钮的EditText
 *
 */
public class PaysdkEditText extends LinearLayout {

    Context context;
    ImageView see;
    EditText editText;
    ImageView clear;
    /**
     * True while the password is shown as plain text; flipped by each click on the eye icon.
     */
    public boolean isSeePW = false;
    /**
     * Set only by showPW and never cleared, so the eye icon can appear for any later text once
     * password mode has been used.
     */
    boolean pwd = false;

    public PaysdkEditText(Context context) {
        this(context, null);
    }

    public PaysdkEditText(Context context, AttributeSet attrs) {
        // Passes -1 as the default style attribute and funnels every constructor into initView.
        this(context, attrs, -1);
    }

    public PaysdkEditText(Context context, AttributeSet attrs,
                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * Inflates the layout with this view as parent and attached, then wires the clear button, eye
     * toggle and text watcher; the findViewById calls depend on that inflation happening first.
     */
    private void initView() {
        LayoutInflater.from(context).inflate(
                ResourceUtil.getResId(context, "layout",
                        "view_payskedittext"), this, true);
        see = findViewById(ResourceUtil.getResId(context, "id",
                "see"));
        editText = findViewById(ResourceUtil.getResId(context, "id",
                "edittext"));
        clear = findViewById(ResourceUtil.getResId(context, "id",
                "clear"));
        // Both icons start hidden and are revealed only by the text watcher once text exists.
        clear.setVisibility(View.GONE);
        clear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptying the text also triggers afterTextChanged, which hides the eye icon as
                // well.
                editText.setText("");
                clear.setVisibility(View.GONE);
            }
        });
        see.setVisibility(View.GONE);
        see.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each branch swaps the icon, switches the input type and puts the cursor back at
                // the end of the current text after the type change.
                if (isSeePW) {// 当前为明文显示，则换成密码模式
                    isSeePW = false;
                    // 换成闭眼图标
                    see.setImageResource(ResourceUtil.getResId(context,
                            "drawable", "paysdk_eye_not_see"));
                    editText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // 设置光标的位置为字的长度
                    editText.setSelection(editText.getText().length());
                } else {
                    // 如果是密码模式，则换成明文显示
                    isSeePW = true;
                    see.setImageResource(ResourceUtil.getResId(context,
                            "drawable", "paysdk_eye_see"));
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText.setSelection(editText.getText().length());
                }

            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                // Any non-empty text shows the clear icon, and the eye icon too if showPW was
                // called; empty text hides both.
                if (s.toString().length() > 0) {
                    clear.setVisibility(View.VISIBLE);
                    if (pwd) {

                        see.setVisibility(View.VISIBLE);
                    }
                } else {
                    see.setVisibility(View.GONE);
                    clear.setVisibility(View.GONE);

                }

            }
        });
    }

    /**
     * Returns the inner EditText's live Editable, not a copy of its contents.
     */
    public Editable getText() {


        return editText.getText();

    }

    public void showNormal(String msg) {


        editText.setHint(msg);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);


    }

    /**
     * Switches to masked input without resetting isSeePW or the eye icon's image.
     */
    public void showPW(String msg) {

        pwd = true;
        editText.setHint(msg);
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);


    }

    public void showPhone() {
        editText.setHint(context.getString(ResourceUtil.getResId(context, "string", "phone")));
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        // Replaces any existing input filters with a single limit of 11 characters.
        InputFilter[] filters = {new InputFilter.LengthFilter(11)};
        editText.setFilters(filters);
    }
}
