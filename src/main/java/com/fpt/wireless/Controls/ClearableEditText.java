/*
 * An EditText that shows a clear icon at its right edge, empties the field when that icon is
 * tapped, and cuts input down to a fixed length. The constructor fixes the icon position to
 * "right" and the display mode to "editing". A TextWatcher shows the icon only while the field
 * holds text, and a touch listener tests whether a finger lifts over the icon's area. Both
 * listeners read the same icon drawable, whose bounds are set once before either is attached.
 */
package com.fpt.wireless.Controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fpt.wireless.R;

public class ClearableEditText extends EditText {
    /**
     * Upper limit on characters; afterTextChanged trims anything longer back to this many.
     */
    private static final int MAX_LENGTH = 102 ;

    public ClearableEditText(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both are final locals, so only the "right" and "editing" branches of the mode checks
        // below can ever be taken.
        final String iconPosition = "right";
        final String iconDisplay="editing";


        // Older platforms get the stock edit-text background set explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setBackgroundResource(android.R.drawable.edit_text);
        }
        // Returning false leaves every editor action to the default handling.
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public synchronized boolean onEditorAction(
                    TextView exampleView, int actionId, KeyEvent event) {
                return false;
            }
        });

        final Drawable x = getResources().getDrawable(R.drawable.clear);
        // setCompoundDrawables draws a drawable with its own bounds, so without this the icon
        // would have zero size and not appear.
        x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());

        // Clear the text when the icon is tapped
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 is the right slot of the (left, top, right, bottom) array; taps are
                // ignored while no icon is shown, e.g. on an empty field.
                if (getCompoundDrawables()[iconPosition.equals("left") ? 0 : 2] != null) {

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Hit test on the icon strip: with width 400, right padding 10 and a
                        // 48-pixel icon, only x > 342 counts as a tap on the icon.
                        if (iconPosition.equals("left") && event.getX() < getPaddingLeft() + x.getIntrinsicWidth() || iconPosition.equals("right") && event.getX() > getWidth() - getPaddingRight() - x.getIntrinsicWidth()) {
                            // In "editing" mode this ends up null, so the icon is hidden along
                            // with the cleared text.
                            Drawable icon = null;

                            if (iconDisplay.equals("never")) {
                                icon = null;
                            } else {
                                if (iconDisplay.equals("always")) {
                                    icon = x;
                                } else {
                                    if (iconDisplay.equals("editing")) {
                                        icon = null;
                                    } else {
                                        if (iconDisplay.equals("unlessEditing")) {
                                            icon = x;
                                        }
                                    }
                                }
                            }

                            // setText also fires the TextWatcher, which recomputes the icon for
                            // the now empty text.
                            setText("");

                            setCompoundDrawables(null, null, iconPosition.equals("right") ? icon : null, null);
                        }
                    }
                }
                // False lets the touch continue to the EditText, so cursor placement and the
                // keyboard still work.
                return false;

            }
        });

        this.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}  
            public void onTextChanged(CharSequence s, int start, int before, int count){

                Drawable showIcon = null;

                if (iconDisplay.equals("never")) {
                    showIcon = null;
                } else {
                    if (iconDisplay.equals("always")) {
                        showIcon = x;
                    } else {
                        if (iconDisplay.equals("editing")) {
                            // Shown only while there is text to clear.
                            showIcon = getText().toString().equals("") ? null : x;
                        } else {
                            if (iconDisplay.equals("unlessEditing")) {
                                showIcon = getText().toString().equals("") ? x : null;
                            }
                        }
                    }
                }

                // Only the right slot is used; left, top and bottom are always cleared.
                setCompoundDrawables(null, null, iconPosition.equals("right") ? showIcon : null, null);

            }    
            public void afterTextChanged(Editable s){
                // Truncate input to the maximum length
                if (s != null && s.length() > MAX_LENGTH) {
                    // setText re-enters this watcher, but the second pass sees exactly MAX_LENGTH
                    // characters and stops; pasting 110 characters keeps the first 102 and
                    // setSelection puts the cursor at the end.
                    setText(s.subSequence(0, MAX_LENGTH));
                    setSelection(MAX_LENGTH);
                }
            }
        });

    }
}
