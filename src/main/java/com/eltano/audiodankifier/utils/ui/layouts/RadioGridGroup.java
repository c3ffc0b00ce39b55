/*
 * Arranges radio buttons in table rows and keeps a single selection across all of them. Each
 * TableRow added gets this group as the click listener of its direct RadioButton children. A click
 * goes through checkRadioButton, which unchecks the old id, checks the new one, stores it and
 * notifies the listener. The selected id is saved and restored through CheckedState.
 */
package com.eltano.audiodankifier.utils.ui.layouts;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.eltano.audiodankifier.R;

import java.util.ArrayList;
import java.util.List;

public class RadioGridGroup extends TableLayout implements View.OnClickListener {

    public RadioGridGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // default selected id
    private int checkedId = R.id.commonFryRadioButton;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(RadioGridGroup checkedGridGroup, int checkedId);
    }

    private OnCheckedChangeListener checkedChangeListener = null;

    private void setCheckedId(int checkedId) {
        this.checkedId = checkedId;
    }

    /**
     * Searches all descendants by id; a missing id or a view that is not a RadioButton is skipped
     * without error.
     */
    private void setButtonChecked(int id, boolean shouldChecked) {
        View view = findViewById(id);
        if (view != null) {
            if (view instanceof RadioButton) {
                RadioButton childRadioButton = (RadioButton) view;
                childRadioButton.setChecked(shouldChecked);
            }
        }
    }

    /**
     * Wires only the row's direct RadioButton children; buttons nested deeper get no listener and
     * cannot change the selection.
     */
    private void setChildrenOnClickListener(TableRow tableRow) {
        final int childCount = tableRow.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View view = tableRow.getChildAt(i);
            if (view instanceof RadioButton) {
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * Example: with A checked, checkRadioButton(B) unchecks A, checks B, stores B and notifies
     * with B. Calling it again with B returns early without notifying. NO_ID clears the selection
     * and notifies with NO_ID each time, even when nothing was checked.
     */
    public void checkRadioButton(int id) {
        if ((id != NO_ID) && (id == checkedId)) {
            return;
        }

        if (checkedId != NO_ID) {
            setButtonChecked(checkedId, false);
        }

        if (id != NO_ID) {
            setButtonChecked(id, true);
        }

        setCheckedId(id);

        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(this, checkedId);
        }
    }

    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    /**
     * Returns ids in row-then-column order, looking only at direct children of direct TableRow
     * children; other cells are skipped.
     */
    public List<Integer> getChildrenIDs() {
        List<Integer> childrenIDs = new ArrayList<>();

        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View tableRow = this.getChildAt(i);
            if (tableRow instanceof TableRow) {
                int gridCellCount = ((TableRow) tableRow).getChildCount();
                for (int j = 0; j < gridCellCount; ++j) {
                    View gridCell = ((TableRow) tableRow).getChildAt(j);
                    if (gridCell instanceof RadioButton) {
                        childrenIDs.add(gridCell.getId());
                    }
                }
            }

        }

        return childrenIDs;
    }

    @Override
    public void onClick(View v) {
        if (v instanceof RadioButton) {
            checkRadioButton(v.getId());
        }
    }

    /**
     * Sets the saved id directly instead of calling checkRadioButton, so the change listener is
     * not notified on restore.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof CheckedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        CheckedState ss = (CheckedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setCheckedId(ss.checkedId);
        setButtonChecked(ss.checkedId, true);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        CheckedState ss = new CheckedState(superState);
        ss.checkedId = checkedId;
        return ss;
    }

    /**
     * Writes checkedId after the superclass state; the Parcel constructor must read the fields in
     * the same order writeToParcel writes them.
     */
    static class CheckedState extends BaseSavedState {
        int checkedId;

        public CheckedState(Parcelable superState) {
            super(superState);
        }

        public CheckedState(Parcel in) {
            super(in);
            checkedId = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(checkedId);
        }

        public static final Parcelable.Creator<CheckedState> CREATOR
                = new Parcelable.Creator<CheckedState>() {
            @Override
            public CheckedState createFromParcel(Parcel in) {
                return new CheckedState(in);
            }

            @Override
            public CheckedState[] newArray(int size) {
                return new CheckedState[size];
            }
        };
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        setChildrenOnClickListener((TableRow) child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        setChildrenOnClickListener((TableRow) child);
    }

}
