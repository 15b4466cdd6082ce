/*
 * Dialog click callback for adding a marker. It holds the name, latitude, longitude, note and
 * extra inputs together with the kind array and spinner, and forwards them with the dialog and
 * button index to TacticalFragment.saveAddedMarker. Unlike the edit listeners it carries no
 * existing MapMarker, and its constructor takes its arguments in a different order.
 */
package com.jaldeza.console;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.tornado.core.model.MarkerKind;

public final class TacticalFragmentMarkerEditListener implements DialogInterface.OnClickListener {
    public final TacticalFragment fragment;
    public final EditText nameInput;
    public final EditText latInput;
    public final EditText lonInput;
    public final MarkerKind[] kinds;
    public final Spinner kindSpinner;
    public final EditText noteInput;
    public final EditText extraInput;

    public TacticalFragmentMarkerEditListener(TacticalFragment fragment, EditText nameInput,
                                              EditText latInput, EditText lonInput,
                                              MarkerKind[] markerKinds, Spinner spinner,
                                              EditText noteInput, EditText extraInput) {
        this.fragment = fragment;
        this.nameInput = nameInput;
        this.latInput = latInput;
        this.lonInput = lonInput;
        this.kinds = markerKinds;
        this.kindSpinner = spinner;
        this.noteInput = noteInput;
        this.extraInput = extraInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is passed through unchecked, so this listener does not tell buttons apart itself.
        TacticalFragment.saveAddedMarker(this.fragment, this.nameInput,
                this.latInput, this.lonInput, this.kinds, this.kindSpinner, this.noteInput,
                this.extraInput, dialog, which);
    }
}
