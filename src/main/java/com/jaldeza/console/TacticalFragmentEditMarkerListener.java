/*
 * Dialog button callback for editing a marker. It carries the dialog's name, latitude, longitude,
 * note and extra inputs, the kind spinner and kind array, and the marker being edited. On a click
 * it hands all of them, plus the dialog and the pressed button, to
 * TacticalFragment.saveEditedMarker. The widgets are captured once at construction, so the
 * fragment's static handler reads the user's entries at the moment the button fires.
 */
package com.jaldeza.console;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.tornado.core.map.MapMarker;
import com.tornado.core.model.MarkerKind;

public final class TacticalFragmentEditMarkerListener implements DialogInterface.OnClickListener {
    public final TacticalFragment fragment;
    public final Spinner kindSpinner;
    public final MarkerKind[] kinds;
    public final MapMarker marker;
    public final EditText nameInput;
    public final EditText latInput;
    public final EditText lonInput;
    public final EditText noteInput;
    public final EditText extraInput;

    public TacticalFragmentEditMarkerListener(TacticalFragment tacticalFragment, Spinner spinner,
                                              MarkerKind[] kinds, MapMarker marker,
                                              EditText nameInput, EditText latInput,
                                              EditText lonInput, EditText noteInput, EditText extraInput) {
        this.fragment = tacticalFragment;
        this.kindSpinner = spinner;
        this.kinds = kinds;
        this.marker = marker;
        this.nameInput = nameInput;
        this.latInput = latInput;
        this.lonInput = lonInput;
        this.noteInput = noteInput;
        this.extraInput = extraInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // No check on which is made here, so every button press routed to this listener reaches
        // the handler.
        TacticalFragment.saveEditedMarker(this.fragment, this.kindSpinner,
                this.kinds, this.marker, this.nameInput, this.latInput, this.lonInput,
                this.noteInput, this.extraInput, dialog, which);
    }
}
