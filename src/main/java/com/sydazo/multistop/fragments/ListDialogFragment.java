/*
 * Shows a single-choice list dialog with a fixed title and closes it as soon as a row is tapped.
 * The items come from the constructor or, when the fragment is recreated, from its arguments. The
 * checked row starts at 0, or at whatever setSelectedPosition set before showing. Each tap stores
 * the new row, passes it to the listener from setOnClickListener, then dismisses.
 */
package com.sydazo.multistop.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

public class ListDialogFragment extends DialogFragment {
    /**
     * Row shown as checked before a tap and the tapped row after one.
     */
    int checkedPosition = 0;
    String[] items;
    DialogInterface.OnClickListener onClickListener;

    public ListDialogFragment() {
    }

    public ListDialogFragment(String[] items){
        this.items = items;
        // Kept in the arguments too, so a dialog that Android rebuilds with the empty constructor
        // gets them back.
        Bundle args = new Bundle();
        args.putStringArray("items", items);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(this.items == null) this.items = getArguments().getStringArray("items");
        // With an empty list there is no row 0, so -1 asks for no checked row.
        if(this.items.length == 0) this.checkedPosition = -1;

        builder.setTitle("Seleccione un filtro")
                .setSingleChoiceItems(this.items, this.checkedPosition, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before dismissing so getSelectedPosition reports the tapped row
                        // afterwards.
                        checkedPosition = which;
                        if(onClickListener != null) onClickListener.onClick(dialog, which);
                        dismiss();

                    }
                });
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog already exists here because DialogFragment builds it in onCreateDialog before
        // calling onCreateView, so the stored row can be checked on the dialog's own list view.
        ListView listView = ((AlertDialog) getDialog()).getListView();
        listView.setItemChecked(checkedPosition, true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setSelectedPosition(int i){
        this.checkedPosition = i;
    }

    public Object getSelectedPosition() {
        return this.checkedPosition;
    }
}
