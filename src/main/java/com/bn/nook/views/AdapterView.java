package com.bn.nook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

// SKELETON: to be written (issue 3)
public abstract class AdapterView<T extends Adapter> extends ViewGroup {
    public interface OnItemSelectedListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(AdapterView<?> parent);
    }

    protected boolean mBlockLayoutRequests;

    public AdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
    }

    public int getCount() {
        return 0;
    }

    public int getSelectedItemPosition() {
        return -1;
    }

    public View getSelectedView() {
        return null;
    }
}
