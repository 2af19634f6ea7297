/*
 * Edits one TimeInfo entry of the shared Globals.timerList through a form with a name field, four
 * minute/second text pairs and six checkboxes. onCreate works on a clone of the entry at the index
 * passed in the intent, or, after recreation, rebuilds the clone from the serialized string that
 * onSaveInstanceState stored. sowFields and sowField copy the clone into the views, and reapFields
 * and reapField copy view text back into it. The list itself is written only by Done or Copy, and
 * only after validEntries passes. Delete only reports a result code and leaves removal to
 * TimerList. A time picked in ExtendedTimePickerDialog comes back through Globals.viewId,
 * Globals.pickedTime and Globals.isTimeUpdated, which the dialog's dismiss listener reads.
 */
package com.prironex.Timer4TM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

public class TimerEdit extends Activity implements View.OnClickListener {
	/**
	 * Key for both the intent extra and the saved-state entry that hold the edited position in
	 * Globals.timerList.
	 */
	public static final String TIMER_EDIT_INDEX = "TEindex";

	/**
	 * Both codes start at RESULT_FIRST_USER so they cannot collide with RESULT_OK or
	 * RESULT_CANCELED, and TimerList.onActivityResult switches on them.
	 */
	public static final int  TIMER_EDIT_RESULT_DELETE	= RESULT_FIRST_USER;
	public static final int  TIMER_EDIT_RESULT_COPY		= RESULT_FIRST_USER + 1;

    /**
     * Ids passed to showDialog; onCreateDialog builds the same picker for all four, and
     * onPrepareDialog tells them apart by which stored time and button id it hands over.
     */
    private static final int   DIALOG_TIME_MIN      = 0;
    private static final int   DIALOG_TIME_MID      = 1;
    private static final int   DIALOG_TIME_MAX      = 2;
    private static final int   DIALOG_TIME_GRACE    = 3;
	/**
	 * Key under which onSaveInstanceState stores the working copy as a serialized string.
	 */
	private static final String TIMER_EDIT_STATE = "TEstate";
    
	/**
	 * Working copy of the list entry; edits stay here until Done or Copy writes it back, so
	 * leaving any other way discards them.
	 */
	private TimeInfo mEditedTimer;
	private EditText mNameEdit;
	private EditText mMinMinEdit;
	private EditText mMinSecEdit;
	private EditText mMidMinEdit;
	private EditText mMidSecEdit;
	private EditText mMaxMinEdit;
	private EditText mMaxSecEdit;
	private EditText mGraceMinEdit;
	private EditText mGraceSecEdit;
	/**
	 * Position of the entry in Globals.timerList, or -1 when neither the saved state nor the
	 * intent supplied one.
	 */
	private int mListIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.timer_edit);
        
        mNameEdit      = (EditText)findViewById(R.id.et_te_name);
        mMinMinEdit    = (EditText)findViewById(R.id.et_te_min_min);
        mMinSecEdit    = (EditText)findViewById(R.id.et_te_min_sec);
        mMidMinEdit    = (EditText)findViewById(R.id.et_te_mid_min);
        mMidSecEdit    = (EditText)findViewById(R.id.et_te_mid_sec);
        mMaxMinEdit    = (EditText)findViewById(R.id.et_te_max_min);
        mMaxSecEdit    = (EditText)findViewById(R.id.et_te_max_sec);
        mGraceMinEdit  = (EditText)findViewById(R.id.et_te_grace_min);
        mGraceSecEdit  = (EditText)findViewById(R.id.et_te_grace_sec);
        
        findViewById(R.id.btn_te_min_pick   ).setOnClickListener(this);
        findViewById(R.id.btn_te_mid_pick   ).setOnClickListener(this);
        findViewById(R.id.btn_te_max_pick   ).setOnClickListener(this);
        findViewById(R.id.btn_te_grace_pick ).setOnClickListener(this);
        findViewById(R.id.btn_te_done       ).setOnClickListener(this);
        findViewById(R.id.btn_te_delete     ).setOnClickListener(this);
        findViewById(R.id.btn_te_copy       ).setOnClickListener(this);
        
        mEditedTimer = null;
        // Saved state wins over the intent, so a recreated screen keeps editing the same position.
        mListIndex = ( savedInstanceState != null ) ? savedInstanceState.getInt(TIMER_EDIT_INDEX) : -1;
        
        if( mListIndex == -1 ) {
	        // Missing extras leave the index at -1; that or any other index outside the list is
	        // caught below, leaving mEditedTimer null.
	        Bundle extras = getIntent().getExtras(); 
			mListIndex = (extras != null) ? extras.getInt(TIMER_EDIT_INDEX) : -1;
	        
	        try {
				// Cloning keeps the list entry untouched until the edits are accepted.
				mEditedTimer = Globals.timerList.get(mListIndex).clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
        } else {
        	// Recreation path: rebuilds the working copy from the saved string, keeping edits
        	// typed before the activity was destroyed.
        	mEditedTimer = new TimeInfo(savedInstanceState.getString(TIMER_EDIT_STATE));
    		mListIndex = savedInstanceState.getInt(TIMER_EDIT_INDEX);
        }
        
        // Without a usable timer the screen closes with RESULT_CANCELED before any view is filled,
        // so later code can rely on mEditedTimer being set.
        if( mEditedTimer == null || mEditedTimer.name == null )  {
        	setResult(RESULT_CANCELED);
			TimerEdit.this.finish();
			return;
        }
        
        sowFields();
        // Places the cursor after the existing name text.
        mNameEdit.setSelection(mNameEdit.getText().length());
    }

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState(outState);
		
		// Reaping first pulls in text typed since the last reap, so the serialized copy matches
		// what is on screen.
		reapFields();
		outState.putString(TIMER_EDIT_STATE, mEditedTimer.serialize(false));
		outState.putInt(TIMER_EDIT_INDEX, mListIndex);
	}
	
    @Override
    public void onClick(View v) {
    	// Each picker button reaps only its own pair first, so onPrepareDialog starts the picker
    	// from the value currently typed rather than the last one shown.
    	switch( v.getId() ) {
    	case R.id.btn_te_min_pick:
    		reapField(R.id.btn_te_min_pick);
    		showDialog(DIALOG_TIME_MIN);
    		break;
    	case R.id.btn_te_mid_pick: 
    		reapField(R.id.btn_te_mid_pick);
    		showDialog(DIALOG_TIME_MID);
    		break;
    	case R.id.btn_te_max_pick:
    		reapField(R.id.btn_te_max_pick);
    		showDialog(DIALOG_TIME_MAX);
    		break;
    	case R.id.btn_te_grace_pick:
    		reapField(R.id.btn_te_grace_pick);
    		showDialog(DIALOG_TIME_GRACE);
    		break;
    	case R.id.btn_te_done: 
    		// If validation fails, validEntries has already shown an alert and the screen stays
    		// open; otherwise the clone replaces the entry in place and the list is flagged as
    		// changed.
    		reapFields();
    		if( validEntries() ) {
        		Globals.timerList.set(mListIndex, mEditedTimer);
				Globals.timerListChanged = true;
        		setResult(RESULT_OK);
				TimerEdit.this.finish();
    		}
    		break;
    	case R.id.btn_te_delete:
    		// Asks before deleting; confirming returns TIMER_EDIT_RESULT_DELETE so TimerList
    		// removes the entry, while the negative button only closes the dialog.
    		new AlertDialog.Builder(this)
    				.setTitle(R.string.edit_delete_title)
    				.setMessage(getResources().getString(R.string.edit_delete_message))
    				.setIcon(android.R.drawable.ic_dialog_alert)
    				.setPositiveButton(R.string.edit_delete_button,
    						new DialogInterface.OnClickListener() {
    							@Override
								public void onClick(DialogInterface dialog, int which) {
    								dialog.cancel();
        							setResult(TIMER_EDIT_RESULT_DELETE);
    								TimerEdit.this.finish();
    							}
    						})
    				.setNegativeButton(android.R.string.cancel,
    						new DialogInterface.OnClickListener() {
    							@Override
								public void onClick(DialogInterface dialog, int which) {
    							}
    						})
    				.create().show();
    		break;
    	case R.id.btn_te_copy:
    		// Copy first stores the edits in place, then returns TIMER_EDIT_RESULT_COPY so
    		// TimerList appends a clone of that entry and opens it in a new editor.
    		reapFields();
    		if( validEntries() ) {
    			Globals.timerList.set(mListIndex, mEditedTimer);
				setResult(TIMER_EDIT_RESULT_COPY);
    			TimerEdit.this.finish();
    		}    		
    		break;
    	}
    }
	
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TIME_MIN:
        case DIALOG_TIME_MID:
        case DIALOG_TIME_MAX:
        case DIALOG_TIME_GRACE:
            return new ExtendedTimePickerDialog(this,
            		new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
        					if( Globals.isTimeUpdated ) {
        						sowField(Globals.viewId, Globals.pickedTime);
        						Globals.isTimeUpdated = false;
        					}
						}
					});
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_TIME_MIN:
            ((ExtendedTimePickerDialog) dialog).setParams(R.id.btn_te_min_pick, mEditedTimer.timeMin, 0, 0);
        	break;
        case DIALOG_TIME_MID:
            ((ExtendedTimePickerDialog) dialog).setParams(R.id.btn_te_mid_pick, mEditedTimer.timeMid, 0, 0);
        	break;
        case DIALOG_TIME_MAX:
            ((ExtendedTimePickerDialog) dialog).setParams(R.id.btn_te_max_pick, mEditedTimer.timeMax, 0, 0);
        	break;
        case DIALOG_TIME_GRACE:
            ((ExtendedTimePickerDialog) dialog).setParams(R.id.btn_te_grace_pick, mEditedTimer.timeGrace, 0, 0);
        	break;
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Fills every view from the working copy; splitTime yields the minute text at index 0 and the
     * seconds text at index 1 for each stored time.
     */
    private void sowFields() {
        mNameEdit.setText(mEditedTimer.name);

        String[] temp = Globals.splitTime(mEditedTimer.timeMin);
        mMinMinEdit.setText(temp[0]);
        mMinSecEdit.setText(temp[1]);
        temp = Globals.splitTime(mEditedTimer.timeMid);
        mMidMinEdit.setText(temp[0]);
        mMidSecEdit.setText(temp[1]);
        temp = Globals.splitTime(mEditedTimer.timeMax);
        mMaxMinEdit.setText(temp[0]);
        mMaxSecEdit.setText(temp[1]);
        temp = Globals.splitTime(mEditedTimer.timeGrace);
        mGraceMinEdit.setText(temp[0]);
        mGraceSecEdit.setText(temp[1]);

        ((CheckBox)findViewById(R.id.cb_te_min        )).setChecked(mEditedTimer.showMin);
        ((CheckBox)findViewById(R.id.cb_te_mid        )).setChecked(mEditedTimer.showMid);
        ((CheckBox)findViewById(R.id.cb_te_max        )).setChecked(mEditedTimer.showMax);
        ((CheckBox)findViewById(R.id.cb_te_grace_minus)).setChecked(mEditedTimer.showGraceMin);
        ((CheckBox)findViewById(R.id.cb_te_grace_plus )).setChecked(mEditedTimer.showGraceMax);
        ((CheckBox)findViewById(R.id.cb_te_report     )).setChecked(mEditedTimer.onReport);
    }

	/**
	 * Fills only the pair belonging to the given picker button; an unknown id changes nothing.
	 */
	private void sowField( int viewId, String time ) {
        String[] temp = Globals.splitTime(time);
        
    	switch( viewId ) {
    	case  R.id.btn_te_min_pick:
    		mMinMinEdit.setText(temp[0]);
    		mMinSecEdit.setText(temp[1]);
    		break;
    	case  R.id.btn_te_mid_pick:
    		mMidMinEdit.setText(temp[0]);
    		mMidSecEdit.setText(temp[1]);
    		break;
    	case  R.id.btn_te_max_pick:
    		mMaxMinEdit.setText(temp[0]);
    		mMaxSecEdit.setText(temp[1]);
    		break;
    	case  R.id.btn_te_grace_pick:
    		mGraceMinEdit.setText(temp[0]);
    		mGraceSecEdit.setText(temp[1]);
    		break;
    	}
    }

    /**
     * Reverse of sowFields: each minute text goes through fixLeadingZeros with 1 and each seconds
     * text with 2, then joinTime combines them into the stored time string, and the checkbox
     * states are copied as they are.
     */
    private void reapFields(
    ) {
    	mEditedTimer.name = mNameEdit.getText().toString();

    	mEditedTimer.timeMin = Globals.joinTime(Globals.fixLeadingZeros(mMinMinEdit.getText().toString(),1),
                Globals.fixLeadingZeros(mMinSecEdit.getText().toString(),2));
        mEditedTimer.timeMid = Globals.joinTime(Globals.fixLeadingZeros(mMidMinEdit.getText().toString(),1),
        		Globals.fixLeadingZeros(mMidSecEdit.getText().toString(),2));
        mEditedTimer.timeMax = Globals.joinTime(Globals.fixLeadingZeros(mMaxMinEdit.getText().toString(),1),
        		Globals.fixLeadingZeros(mMaxSecEdit.getText().toString(),2));
        mEditedTimer.timeGrace = Globals.joinTime(Globals.fixLeadingZeros(mGraceMinEdit.getText().toString(),1),
        		Globals.fixLeadingZeros(mGraceSecEdit.getText().toString(),2));

        mEditedTimer.showMin = ((CheckBox)findViewById(R.id.cb_te_min        )).isChecked();
        mEditedTimer.showMid = ((CheckBox)findViewById(R.id.cb_te_mid        )).isChecked();
        mEditedTimer.showMax = ((CheckBox)findViewById(R.id.cb_te_max        )).isChecked();
        mEditedTimer.showGraceMin = ((CheckBox)findViewById(R.id.cb_te_grace_minus)).isChecked();
        mEditedTimer.showGraceMax = ((CheckBox)findViewById(R.id.cb_te_grace_plus )).isChecked();
        mEditedTimer.onReport = ((CheckBox)findViewById(R.id.cb_te_report     )).isChecked();
    }
    
    /**
     * Reaps just the time pair for the given picker button; other fields and unknown ids are left
     * alone.
     */
    private void reapField(
    		int viewId
    ) {
        switch( viewId ) {
    	case  R.id.btn_te_min_pick:
    		mEditedTimer.timeMin = Globals.joinTime(Globals.fixLeadingZeros(mMinMinEdit.getText().toString(),1), 
    				Globals.fixLeadingZeros(mMinSecEdit.getText().toString(),2));
    		break;
    	case  R.id.btn_te_mid_pick:
    		mEditedTimer.timeMid = Globals.joinTime(Globals.fixLeadingZeros(mMidMinEdit.getText().toString(),1), 
    				Globals.fixLeadingZeros(mMidSecEdit.getText().toString(),2));
    		break;
    	case  R.id.btn_te_max_pick:
    		mEditedTimer.timeMax = Globals.joinTime(Globals.fixLeadingZeros(mMaxMinEdit.getText().toString(),1), 
    				Globals.fixLeadingZeros(mMaxSecEdit.getText().toString(),2));
    		break;
    	case  R.id.btn_te_grace_pick:
    		mEditedTimer.timeGrace = Globals.joinTime(Globals.fixLeadingZeros(mGraceMinEdit.getText().toString(),1), 
    				Globals.fixLeadingZeros(mGraceSecEdit.getText().toString(),2));
    		break;
    	}
    }

    /**
     * Runs its checks in order and stops at the first failure, whose message the alert shows. The
     * name's delimiters are replaced first, which also changes the stored name.
     */
    private boolean validEntries() {
        boolean isValid = true;
        int messageId = 0;

        mEditedTimer.name = Globals.replaceNameDelimiters(mEditedTimer.name);

        int listSize = Globals.timerList.size();
        // Name comparison ignores case and skips the entry's own position, so saving an unchanged
        // name passes while reusing another entry's name fails.
        for( int i = 0; i < listSize; ++i ) {
        	if( Globals.timerList.get(i).name.equalsIgnoreCase(mEditedTimer.name) && i != mListIndex ) {
        		isValid = false;
        		messageId = R.string.edit_alert_duplicate;
        		break;
        	}
        }

        if( isValid ) {
	        // The four times are compared as validateSeconds returns them: min must be
	        // non-negative and no larger than mid, mid no larger than max, and grace non-negative.
	        // For example 300, 360, 420 and 30 pass, while 300, 240, 420 fails because mid is
	        // below min.
	        int min = Globals.validateSeconds(mEditedTimer.timeMin);
	        int mid = Globals.validateSeconds(mEditedTimer.timeMid);
	        int max = Globals.validateSeconds(mEditedTimer.timeMax);
	        int grc = Globals.validateSeconds(mEditedTimer.timeGrace);
	
	        isValid = ( min >= 0 ) && (min <= mid ) && (mid <= max) && (grc >= 0 );
	        
	        if( !isValid ) {
	        	messageId = R.string.edit_alert_bad_time;
	        } else {
	            // Grace limits apply only when a grace checkbox is ticked; then grace may not
	            // exceed any time whose show box is ticked. With grace 30 and min 20, the check
	            // fails if showMin is ticked and passes if it is not.
	            isValid = ! (mEditedTimer.showGraceMin || mEditedTimer.showGraceMax);
	    		if( !isValid ) {
	    			// The grace time must not exceed any of the shown times
	    			isValid = !
	    					(  mEditedTimer.showMin && grc > min 
	    					|| mEditedTimer.showMid && grc > mid
	    					|| mEditedTimer.showMax && grc > max
	    					);
	    			messageId = R.string.edit_alert_bad_grace;
	    		}
	        }
        }
        
		// Shown only on failure; OK just closes the alert, leaving the form open for correction.
		if( !isValid ) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.edit_alert_title)
                    .setMessage(messageId)
            		.setIcon(android.R.drawable.ic_dialog_alert)
            		.setPositiveButton(android.R.string.ok, 
            				new DialogInterface.OnClickListener() {
    			    			@Override
								public void onClick(DialogInterface dialog, int which) {
    			    				dialog.cancel();
    			    			}
            				})
            		.create().show();
		}
		
		return ( isValid );
    }
}
