/*
 * Builds a paged view of saved items (favorites, recents and, when the app has a notes resource,
 * notes) and routes the host activity's filter, search, back and list-item actions to whichever
 * page is showing. The constructor inflates a layout holding a ViewPager whose adapter creates one
 * fragment per page and records each live fragment in a field, so later calls reach a page through
 * favsFrag, notesFrag or recentsFrag. getSavedItemType turns a pager position into an item type
 * and decides which page, title or filter applies. Filter panels slide in as tagged back-stack
 * fragments and are removed by handleFilterSelection or goBack. Callers must attach the view with
 * addViewPagerToContainer before it appears.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.R;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Savable;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

/**
 * This class encapsulates the content, behavior and state of the SavedItemActivity class. Determining which type of "Saved Item" to display (currently favorites, notes, or history) is accomplished via ViewPager.  
 * 
 */
public class SavedItemLists { 

	/**
	 * Used to find, add and remove the filter panels, which are tagged with their class names.
	 */
	private FragmentManager fragmentManager;
	private RelativeLayout vpRL;
	private ViewPager viewPager;

	/**
	 * Set only in instantiateItem, so each stays null until the pager has built that page; every
	 * method that reaches into a page checks for null first.
	 */
	private Fragment favsFrag, notesFrag, recentsFrag;
	/**
	 * Decides between two and three pages and is passed to each getSavedItemType call in this
	 * class.
	 */
	private boolean notesEnabled;
	/**
	 * Handed to NotesOnlyFilterFragment.newInstance when a notes filter panel is created, and
	 * replaced by handleFilterSelection.
	 */
	protected NoteFilter activeNoteFilter = null;
	
	/**
	 * Starts from the sticky filter kept in the app properties; it and activeFavsTag are passed to
	 * each new favorites filter panel and updated by handleFilterSelection.
	 */
	private FavoritesFilterRecyclerAdapter.FilterType activeFavsFilter;
	private String activeFavsTag;


	public SavedItemLists(final UBActivity activity, final boolean hideHeadersAndSearchFields) {				
		fragmentManager = activity.getSupportFragmentManager();
		activeFavsFilter = PropsLoader.getProperties(activity).getFavoritesStickyFilter();
		activeFavsTag = ""; // start with no active tag
		
		// Inflated without a parent; it only joins the screen through addViewPagerToContainer.
		vpRL = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.saved_lists_rl, null);
		vpRL.findViewById(R.id.top_banner_rl).setVisibility( (hideHeadersAndSearchFields) ? View.VISIBLE : View.GONE); 
		
		viewPager = (ViewPager)vpRL.findViewById( R.id.view_pager );
		notesEnabled =  UBActivity.hasNotesResource(activity);
		viewPager.setAdapter(new FragmentPagerAdapter(activity.getSupportFragmentManager()) {
			@Override
			public int getCount() {
				// Positions run from 0 to this count minus one and are mapped to item types by
				// getSavedItemType.
				return (notesEnabled) ? 3 : 2;
			}
			@Override
			public Fragment getItem(int position) {
				
				// Any position that maps to neither notes nor recent gets a favorites page; every
				// page receives the hideBanner argument.
				Fragment frag = null;
				SavedItemActivity.SavedItemType savedItemType = getSavedItemType(position, notesEnabled);
				
				
				switch (savedItemType) {
				case notes:
					frag = NotesOnlyFragment.newInstance();
				
					break;
				case recent:
					frag = RecentsOnlyFragment.newInstance();

					break;
				default:
					frag = FavoritesOnlyFragment.newInstance();
					
					break;
				}
				
				Bundle bundle = new Bundle();
				bundle.putBoolean("hideBanner", hideHeadersAndSearchFields);
				frag.setArguments(bundle);
				return frag;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// super.instantiateItem can hand back a fragment the manager already holds instead
				// of calling getItem, so the page references are captured here; capturing them in
				// getItem would leave the fields null for reused fragments.
				Fragment frag = (Fragment) super.instantiateItem(container, position);
				
				SavedItemActivity.SavedItemType savedItemType = getSavedItemType(position, notesEnabled);
				switch (savedItemType) {
				case notes:
					notesFrag = frag;
					break;
				case recent:
					recentsFrag = frag;
					break;
				default:
					favsFrag = frag;					
					break;
				}					

				return frag;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				
				// Tab titles use the same strings as the banner titles in
				// setTopBannerTitleAndIcon.
				SavedItemActivity.SavedItemType savedItemType = getSavedItemType(position, notesEnabled);
				switch (savedItemType) {
				case notes:
					return activity.getString(R.string.medl_notes);
				case recent:
					return activity.getString(R.string.recent);
				default:
					return activity.getString(R.string.favorites);
				}
			}
			
		});
		
		viewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int i) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { 
			}

			@Override
			public void onPageSelected(int index) { // 0,1 or 0,1,2
				// Keeps the banner in step with swipes; with notes enabled, selecting index 2
				// shows the recent title and history icon.
				setTopBannerTitleAndIcon(getSavedItemType(index, notesEnabled));								
			}

		});
	}
	
	public void addViewPagerToContainer(ViewGroup container) {
		container.addView(vpRL);
	}
	
	public void setCurItem(SavedItemActivity.SavedItemType type) {
		// The banner is also set directly because onPageSelected does not fire when the pager is
		// already on the requested position.
		viewPager.setCurrentItem(type.ordinal());
		setTopBannerTitleAndIcon(type);
	}
	
	public SavedItemActivity.SavedItemType getCurVPItem() {
		return getSavedItemType(viewPager.getCurrentItem(), notesEnabled);
	}

	public void setTopBannerTitleAndIcon(SavedItemActivity.SavedItemType savedItemType) {
		TextView titleTV = (TextView)vpRL.findViewById(R.id.saved_list_title_tv);
		ImageView titleIconIV = (ImageView)vpRL.findViewById(R.id.saved_list_title_icon_iv);
		// Layouts without these views leave the banner untouched.
		if ((titleTV == null) || (titleIconIV == null))
			return;
		
		switch (savedItemType) {
		case notes:
			titleTV.setText( titleTV.getContext().getString(R.string.medl_notes));
			titleIconIV.setImageResource(R.drawable.ic_notes);
			break;
		case recent:
			titleTV.setText( titleTV.getContext().getString(R.string.recent));
			titleIconIV.setImageResource(R.drawable.ic_history);
			break;
		default:
			titleTV.setText( titleTV.getContext().getString(R.string.favorites));
			titleIconIV.setImageResource(R.drawable.ic_favorites);
			break;
		}
	}	
	
	 public void onFilterClick() {
		 
		// Only notes and favorites have filter panels, so on the recents page nothing is shown. If
		// a panel with the matching tag already exists, the tag string stays null and no second
		// copy is added.
		SavedItemActivity.SavedItemType savedItemType = getSavedItemType(viewPager.getCurrentItem(), notesEnabled);
		
		 Fragment filterFragment = null;
		 String filterFragmentTagString = null;
		 switch(savedItemType) {
		 case notes:
			 filterFragment = fragmentManager.findFragmentByTag(NotesOnlyFilterFragment.class.getName());
			 if (filterFragment == null) {
				 filterFragment = NotesOnlyFilterFragment.newInstance(activeNoteFilter);
				 filterFragmentTagString = NotesOnlyFilterFragment.class.getName();
			 }
			 break;
		 case favorites:
			 filterFragment = fragmentManager.findFragmentByTag(FavoritesOnlyFilterFragment.class.getName());
			 if (filterFragment == null) {
				 filterFragment = FavoritesOnlyFilterFragment.newInstance(activeFavsFilter, activeFavsTag);
				 filterFragmentTagString = FavoritesOnlyFilterFragment.class.getName();
			 }
			 break;
		 }
		
		 if (filterFragmentTagString != null) {
			 // The panel is added over the list rather than replacing it, and its back-stack entry
			 // shares its class-name tag so removeFilterFragment can pop it by name.
			 fragmentManager.beginTransaction()
				.setCustomAnimations(R.anim.slideupinfast, R.anim.slidedownoutfast, R.anim.slideupinfast, R.anim.slidedownoutfast)
				.add(R.id.favorites_fragment_container, filterFragment, filterFragmentTagString)
				.addToBackStack(filterFragmentTagString)
				.commit();					
		 }
	 }
	
	 public void onSearched(String searchString) {					
		 // Search applies only to the favorites page and is dropped until that page exists.
		 if (favsFrag != null)
			 ((FavoritesOnlyFragment)favsFrag).setSearchString(searchString);
	 }
	 
	 /**
	  * The type of filterObject picks the page; the tag argument is used only for favorites. If
	  * the matching page has not been built, the selection is ignored and the panel stays open.
	  */
	 public void handleFilterSelection(Object filterObject, String activeFavsTag) {
			if ((filterObject instanceof NoteFilter) && (notesFrag != null)) {				
				activeNoteFilter = (NoteFilter)filterObject;
				((NotesOnlyFragment)notesFrag).setFilterType(activeNoteFilter);			
				removeFilterFragment();			
			} 
			else if (filterObject instanceof FavoritesFilterRecyclerAdapter.FilterType && favsFrag != null) {
				activeFavsFilter = (FavoritesFilterRecyclerAdapter.FilterType)filterObject;
				this.activeFavsTag = activeFavsTag;
				
				((FavoritesOnlyFragment)favsFrag).setFilterType(activeFavsFilter, activeFavsTag);
				removeFilterFragment();
			}
	 }
	 
	 /**
	  * Returns true only when it closed a visible filter panel, letting the caller skip its own
	  * back handling; on recents, or with no panel added, it returns false.
	  */
	 public boolean goBack() {
		 String filterFragClassName = getFilterFragmentClassName();
		 if (filterFragClassName != null) {
			 Fragment filterFrag = fragmentManager.findFragmentByTag(filterFragClassName);
			 if (filterFrag != null && filterFrag.isAdded()) {
				 removeFilterFragment();
	    		 return true;
			 }
		 }
		 return false;
	 }

	public void removeFilterFragment() {
		String activeFragClassName = getFilterFragmentClassName();
		Fragment activeFragment  = fragmentManager.findFragmentByTag(activeFragClassName);
		if ( activeFragment != null && activeFragment.isAdded())
		{
			// Removing the fragment and then popping its named entry inclusively clears the entry
			// pushed in onFilterClick, so a later back press does not bring the panel back.
			fragmentManager.beginTransaction()
			.setCustomAnimations( R.anim.slideupinfast, R.anim.slidedownoutfast, R.anim.slideupinfast, R.anim.slidedownoutfast)
			.remove(activeFragment)
			.commit();
			fragmentManager.popBackStack(activeFragClassName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}   	
	}

	public String getFilterFragmentClassName() {
		// The answer depends on the page showing now, so only the visible page's panel is looked
		// up or closed.
		SavedItemActivity.SavedItemType savedItemType = getSavedItemType(viewPager.getCurrentItem(), notesEnabled);
		switch (savedItemType) { 
		case notes:
			return NotesOnlyFilterFragment.class.getName();
		case favorites:
			return FavoritesOnlyFilterFragment.class.getName();
		}
		return null;
	}
	
	/**
	 * Based on whether or not "Notes" is enabled, convert the passed in position from the ViewPager adapter to the SavedItemType of the selected page (view). If "Notes" is enabled:
	 * 0. favorites
	 * 1. notes
	 * 2. recents
	 * 
	 * If "Notes" is not enabled:
	 * 0. favorites
	 * 1. recents
	 * 
	 * Any other position maps to favorites.
	 */
	public static SavedItemActivity.SavedItemType getSavedItemType(int position, boolean notesEnabled) {
		// For example, position 1 maps to notes when notes are enabled and to recent otherwise;
		// position 5 maps to favorites either way.
		if (notesEnabled) {
			switch(position) {		
			case 1:
				return SavedItemActivity.SavedItemType.notes;
			case 2:
				return SavedItemActivity.SavedItemType.recent;					
			}
			return SavedItemActivity.SavedItemType.favorites;
		}	
		
		switch(position) {
		case 1:
			return SavedItemActivity.SavedItemType.recent;		
		}
		
		return SavedItemActivity.SavedItemType.favorites;
	}

	public void onSavedItemClick(SavedItem savedItem) {
	}
	
	public void longClickNotes(final Activity activity, SavedItem savedItem) {
		// The item is cast to Note, so callers must pass a note; the prompt wraps the note title
		// between two string resources.
		final Note note = (Note)savedItem;
		if ( note != null && notesFrag != null) { 
    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage( activity.getString(R.string.remove_note_msg_1) + note.getTitle() + activity.getString(R.string.remove_note_msg_2_default));
			builder.setPositiveButton( activity.getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which)
                    {
                    	if (activity != null && note != null) {
	                    	// Confirming deletes the note from NotesDB and then reloads the notes
	                    	// page with update(true).
	                    	new NotesDB(activity).removeNote(note);
	                    	NotesOnlyFragment notesFrag = (NotesOnlyFragment)SavedItemLists.this.notesFrag;
	                    	notesFrag.update(true);
                    	}
                    }
                }
            );
            builder.setNegativeButton( activity.getString(R.string.no), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which)
                    {
                            dialog.dismiss();
                    }
                }
            );
            builder.create().show();    
		}

	}

	public void onRefreshed() {  	
    }
	
	/**
	 * optionIndex 0 toggles the pin, 1 opens the tag dialog, 2 deletes the favorite; any other
	 * value does nothing. isOn is the current pin state: true removes PIN_TAG, false adds it.
	 */
	public void doFavListItemOption(Activity activity, int optionIndex, FavMedRecord rec, final boolean isOn) {
		if (activity == null || favsFrag == null)
			return;
		
		
		FavoritesOnlyFragment favsFragment = (FavoritesOnlyFragment)favsFrag;
		
		Savable savable = rec.getSavable();
		switch(optionIndex) {
		case 0:
			// use the existence of the "pin" tag to determine whether to remove or add "pin" for the favorite
			if (savable != null) {
				ArrayList<String> pinTag = new ArrayList<String>();
				pinTag.add(FavoritesDB.PIN_TAG);
			
				if (isOn) {
					FavoritesDB.getInstance(activity).removeRecFromSpecificTags(savable, pinTag, true);
				}
				else { 
					FavoritesDB.getInstance(activity).addTagsToDB(savable, pinTag, true);
				}
				// The page is refreshed only when the record had a savable to change.
				favsFragment.update(false);
			}
			break;	
		case 1:
			// The dialog reports back through this handler, which re-reads favsFrag when the
			// message arrives and refreshes the favorites page if it exists.
			TagDialogView tdv = new TagDialogView(activity, rec);
			Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					FavoritesOnlyFragment favsFragment = (FavoritesOnlyFragment)favsFrag;
					if (favsFragment != null)				
						favsFragment.update(false);

					return false;
				}
			});
			tdv.show(activity, handler);
			
			break;
		case 2:
			// The favorite is removed first and then stripped from every tag before the list
			// reloads.
			FavoritesDB.getInstance(activity).removeSavable(savable);
			FavoritesDB.getInstance(activity).removeRecFromAllTags(savable);     	
			favsFragment.update(false);
			break;
		}					
	}
	
	public void notifyFavoritesChanged() {
		// Only redraws the existing list data, unlike update, which the other methods use to
		// reload a page.
		if (favsFrag != null)
			((FavoritesOnlyFragment)favsFrag).notifyRecyclerViewDataChanged();
	}
	
	public void notifyNotesChanged() {
		if (notesFrag != null)
			((NotesOnlyFragment)notesFrag).notifyRecyclerViewDataChanged();
	}

	public void refreshRecents() {
		
		// Recents reload with update(true), as notes do after a deletion.
		if (recentsFrag != null && viewPager != null) {	
			((RecentsOnlyFragment)recentsFrag).update(true);
		}   	
		
	}
}
