/*
 * Shows Globals.timerList in a drag-sortable list through an ArrayAdapter that holds the shared
 * list itself, so adapter changes and direct list changes act on the same data. Tapping a row
 * opens TimerEdit for that position, and the context menu copies or deletes a row.
 * mLastEditedIndex tracks the row last touched; delete, the copy result and reselection use it,
 * and finish returns it to the caller. Every change to the list sets Globals.timerListChanged.
 */
package com.prironex.Timer4TM;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

public class TimerList extends ListActivity {
    /**
     * Request codes only tell the launches apart; onActivityResult acts on the result code, not on
     * these.
     */
    private static final int ACTIVITY_COPY          = 2;           
    private static final int ACTIVITY_EDIT         	= 1;  

    private static final int CONTEXT_MENU_COPY         = Menu.FIRST;
    private static final int CONTEXT_MENU_DELETE   = Menu.FIRST + 1;

	/**
	 * Key for the saved-state entry and for the extra that finish returns.
	 */
	public static final String TIMER_LIST_INDEX = "TLindex";
    
    private ArrayAdapter<TimeInfo> mListAdapter;
    private int mLastEditedIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.timer_list);
        
        DragSortListView listView = (DragSortListView) getListView();
        listView.setDropListener(onDrop);
        
        mListAdapter = new ArrayAdapter<TimeInfo>(this, R.layout.timer_list_item, R.id.tv_timer_list_item, Globals.timerList);
        setListAdapter(mListAdapter);
        registerForContextMenu(getListView());
        
        // A fresh start selects the first row.
        mLastEditedIndex = (savedInstanceState != null) ? savedInstanceState.getInt(TIMER_LIST_INDEX) : 0;
    }

    @Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(TIMER_LIST_INDEX, 	mLastEditedIndex);
	}
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, CONTEXT_MENU_COPY, 0, R.string.list_mi_copy);
        menu.add(0, CONTEXT_MENU_DELETE, 0, R.string.list_mi_delete);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean retValue = true;
    	
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        
		switch (item.getItemId()) {
		// Appends a suffixed clone of the long-pressed row, then edits the new last entry.
		case CONTEXT_MENU_COPY:
			copyListItem(info.position);
			
			Intent intent = new Intent(TimerList.this, TimerEdit.class);
			intent.putExtra(TimerEdit.TIMER_EDIT_INDEX, (Globals.timerList.size()-1));
			startActivityForResult(intent, ACTIVITY_COPY);
			
			break;
		case CONTEXT_MENU_DELETE:
			// Stored before confirming because deleteListItem removes whatever index
			// mLastEditedIndex holds.
			mLastEditedIndex = info.position;
			
    		new AlertDialog.Builder(this)
    				.setTitle(R.string.edit_delete_title)
    				.setMessage(getResources().getString(R.string.edit_delete_message))
    				.setIcon(android.R.drawable.ic_dialog_alert)
    				.setPositiveButton(R.string.edit_delete_button,
    						new DialogInterface.OnClickListener() {
    							@Override
								public void onClick(DialogInterface dialog, int which) {
    								dialog.cancel();
    								deleteListItem();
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
		default:
			retValue = super.onContextItemSelected(item);
		}
		
		return( retValue );
    }    

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        Intent intent = new Intent(TimerList.this, TimerEdit.class);
        intent.putExtra(TimerEdit.TIMER_EDIT_INDEX, position);
        startActivityForResult(intent, ACTIVITY_EDIT);

        // Remembered so delete, copy and reselection in onActivityResult act on the row that was
        // opened.
        mLastEditedIndex = position;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // Delete removes the row that was opened. Copy appends a clone of the entry TimerEdit just
        // saved; copyListItem moves mLastEditedIndex to the new last row, so the editor reopens on
        // the copy. Any other result, OK or cancel, only refreshes the rows, since Done replaced
        // the entry in place.
        switch( resultCode ) {
        case TimerEdit.TIMER_EDIT_RESULT_DELETE:
        	deleteListItem();
        	break;
        case TimerEdit.TIMER_EDIT_RESULT_COPY:
        	copyListItem(mLastEditedIndex);
            
            Intent intentAgain = new Intent(TimerList.this, TimerEdit.class);
            intentAgain.putExtra(TimerEdit.TIMER_EDIT_INDEX, mLastEditedIndex);
            startActivityForResult(intentAgain, ACTIVITY_EDIT);
            
        	break;
         default:
        	mListAdapter.notifyDataSetChanged();
        }

        // Scrolls to the row last touched, or to the row that took its place after a delete.
        getListView().setSelection(mLastEditedIndex);
    }
    
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra(TIMER_LIST_INDEX, 	mLastEditedIndex);
        setResult( RESULT_OK, intent );
        
        super.finish();
    }
    
    /**
     * Reorders through the adapter, which changes Globals.timerList itself: dropping from 0 to 2
     * in A, B, C removes A to give B, C, then inserts it at 2 to give B, C, A.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
        	TimeInfo item = mListAdapter.getItem(from);
 
        	mListAdapter.remove(item);
        	mListAdapter.insert(item, to);
        	
        	mLastEditedIndex = to;
			Globals.timerListChanged = true;
        }
    };
    
    /**
     * A failed clone or an index outside the list prints the error and returns with nothing
     * changed. Otherwise the clone goes to the end of the list and becomes the selected row.
     */
    private void copyListItem( int index ) {
        TimeInfo timer;
		try {
			timer = Globals.timerList.get(index).clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			return;
		}
        timer.name += getResources().getString(R.string.list_copy_suffix);
        Globals.timerList.add(timer);
        
        mLastEditedIndex = (Globals.timerList.size() - 1);
        mListAdapter.notifyDataSetChanged();
		Globals.timerListChanged = true;
    }
    
    private void deleteListItem() {
        // If mLastEditedIndex is last item index, reset it to the item before the deleted one
        int lastIndex = Globals.timerList.size() - 1;
        Globals.timerList.remove(mLastEditedIndex);
        // Removing the only entry leaves lastIndex at 0, so the index stays 0 on the now empty
        // list; with three rows and index 2, the index becomes 1.
        if( lastIndex != 0 && lastIndex == mLastEditedIndex ) {
        	--mLastEditedIndex;
        }
        mListAdapter.notifyDataSetChanged();
		Globals.timerListChanged = true;
    }
}
