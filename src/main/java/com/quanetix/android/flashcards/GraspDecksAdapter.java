/*
 * Shows flashcard decks in a RecyclerView, starting from a map of decks keyed by id. init() picks
 * ids by the current filter, sorts them with deckComparator and stores the result in
 * sortedDeckIds, so row positions index that list rather than the map. Each DeckViewHolder reads
 * its deck through sortedDeckIds at its position, fills in the row, and sends title, study and
 * confirmed unsubscribe taps to IGraspDeckInteract. Changing the decks or the filter reruns
 * init(), so the visible order is rebuilt each time.
 */
package com.quanetix.android.flashcards;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.flashcards.Models.Deck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraspDecksAdapter extends RecyclerView.Adapter<GraspDecksAdapter.DeckViewHolder>  {

    /**
     * All decks by id, including those the filter hides; the constructor and setDecks keep the
     * caller's map object, so removeDeck also removes from that map.
     */
    private Map<Integer, Deck> mDecks = new HashMap<Integer, Deck>();
    /**
     * Visible deck ids in display order; adapter position n is the deck with id
     * sortedDeckIds.get(n).
     */
    private List<Integer> sortedDeckIds = new ArrayList<>();
    private Activity activity;
    private SortOrderType sortOrder = SortOrderType.DECK_TITLE_ASC;
    private FilterType filter = FilterType.ALL;

    private IGraspDeckInteract deckInteract;

    /**
     * Each constant carries a label; no toString is overridden, so printing a SortOrderType gives
     * the constant name.
     */
    public enum SortOrderType {
        DECK_TITLE("Deck Title"),
        CREATOR("Creator"),
        PROGRESS("Progress"),
        DECK_TITLE_ASC("Deck Title"),
        CREATOR_ASC("Creator"),
        PROGRESS_ASC("Progress");
        private String text;
        SortOrderType(String text) {
            this.text = text;
        }
    }

    public enum FilterType {
        ALL("All decks"),
        OWNED("Decks created by me"),
        SUBSCRIBED("Deck subscriptions");
        private String text;
        FilterType(String text) {
            this.text = text;
        }

        /**
         * Returns the label, so printing or listing a FilterType shows text such as "Decks created
         * by me".
         */
        @Override
        public String toString() {
            return text;
        }

    }

    public interface IGraspDeckInteract {
        void onDeckInfoClick(int deckId);
        void onEditClick(String deckId);
        void onStudyClick(int deckId);
        void onUnsubscribeClick(Deck deck);
    }

    /**
     * Orders deck ids by the current sortOrder; if either id has no deck in the map, the pair
     * compares as equal.
     */
    Comparator<Integer> deckComparator = new Comparator<Integer>() {
        public int compare(Integer id1, Integer id2) {
            Deck deck1 = mDecks.get(id1);
            Deck deck2 = mDecks.get(id2);
            if (deck1 != null && deck2 != null) {
                switch (sortOrder) {
                    // Arguments are swapped, so titles run Z to A; surrounding whitespace and case
                    // are ignored.
                    case DECK_TITLE: return deck2.getName().trim().compareToIgnoreCase(deck1.getName().trim());
                    case CREATOR:
                        // Decks created by me come first, each group ordered A to Z by creator,
                        // e.g. mine "Zed" before another user's "Amy".
                        if (deck1.getCreatedByMe() && deck2.getCreatedByMe())
                            return deck1.getCreator().compareToIgnoreCase(deck2.getCreator());
                        else if (deck1.getCreatedByMe())
                            return -1;
                        else if (deck2.getCreatedByMe())
                            return 1;
                        else
                            return deck1.getCreator().compareToIgnoreCase(deck2.getCreator());
                    // Swapped arguments give Z to A by creator, with no grouping of my decks.
                    case CREATOR_ASC: return deck2.getCreator().compareToIgnoreCase(deck1.getCreator());
                    // Higher progress first.
                    case PROGRESS: return Double.compare(deck2.getProgress(), deck1.getProgress());
                    // Lowest progress first, the reverse of PROGRESS.
                    case PROGRESS_ASC: return Double.compare(deck1.getProgress(), deck2.getProgress());
                    // Reached by DECK_TITLE_ASC, the default sort order, giving A to Z by trimmed
                    // title.
                    default: return deck1.getName().trim().compareToIgnoreCase(deck2.getName().trim());
                }
            } else return 0;
        }
    };

    public GraspDecksAdapter(Map<Integer, Deck> decks, Activity activity, IGraspDeckInteract deckInteract) {
        this.mDecks = decks;
        this.activity = activity;
        this.deckInteract = deckInteract;
        init();
    }

    public void setDecks(Map<Integer, Deck> decks) {
        this.mDecks = decks;
        init();
    }

    /**
     * Rebuilds the visible list from scratch, e.g. with filter OWNED and decks {1: mine, 2:
     * subscribed} it yields [1], then redraws every row.
     */
    public void init() {
        List<Integer> filteredDecks = new ArrayList<>();
        for (Map.Entry<Integer, Deck> entry : mDecks.entrySet()) {
            switch (filter) {
                case ALL: filteredDecks.add(entry.getKey());
                    break;
                case OWNED: if (entry.getValue().getCreatedByMe()) filteredDecks.add(entry.getKey());
                    break;
                case SUBSCRIBED: if (!entry.getValue().getCreatedByMe()) filteredDecks.add(entry.getKey());
                    break;
            }
        }
        // The list is cleared and refilled in place, so the field keeps referring to the same list
        // object.
        sortedDeckIds.clear();
        sortedDeckIds.addAll(filteredDecks);
        Collections.sort(sortedDeckIds, deckComparator);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DeckViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewGroup vg = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.grasp_deck_recycler_list_item_rl, parent, false);
        return new DeckViewHolder(vg);
    }

    @Override
    public void onBindViewHolder(@NonNull final DeckViewHolder holder, int position) {
        // All row content and listeners are set per bind, because holders are reused for different
        // positions.
        holder.setPosAndText(position);
    }

    public SortOrderType getSortOrder() {
        return sortOrder;
    }

    public void setFilter(FilterType filterType) {
        this.filter = filterType;
        init();
    }

    public FilterType getFilter() {
        return this.filter;
    }

    /**
     * pos must be between 0 and getItemCount() - 1, or List.get throws.
     */
    public void removeDeckAtPosition(int pos) {
        removeDeck(mDecks.get(sortedDeckIds.get(pos)));
    }

    public void removeDeck(Deck deck) {
        // The deck leaves the map first so that the init() below cannot add it back.
        mDecks.remove(deck.getId());
        // A deck hidden by the filter is only dropped from the map; the rows are not touched.
        if (sortedDeckIds.contains(deck.getId())) {
            int pos = sortedDeckIds.indexOf(deck.getId());
            sortedDeckIds.remove(pos);
            notifyItemRemoved(pos);
            notifyItemRangeRemoved(pos, 1);
            // Re-filters and re-sorts the remaining decks and redraws all rows after the
            // single-item notice.
            init();
        }
    }

    @Override
    public int getItemCount() {
        return sortedDeckIds.size();
    }

    public class DeckViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup rootView;
        private int pos;


        private ImageView ownedImageView;
        private TextView titleTextView;

        private Button studyButton;
        private Button unsubscribeButton;

        public DeckViewHolder(ViewGroup rootView) {
            super(rootView);
            this.rootView = rootView;
            titleTextView = rootView.findViewById(R.id.title_tv);
            studyButton = this.rootView.findViewById(R.id.study_button);
            ownedImageView = this.rootView.findViewById(R.id.img_owned);
            unsubscribeButton = this.rootView.findViewById(R.id.unsubscribe_behind_button);

        }

        public void setPosAndText(int pos) {
            this.pos = pos;

            titleTextView.setText(mDecks.get(sortedDeckIds.get(this.pos)).getName().trim());
            titleTextView.setPaintFlags(titleTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            ((TextView) rootView.findViewById(R.id.creator_tv)).setText(mDecks.get(sortedDeckIds.get(this.pos)).getCreator().trim());

            ((TextView) rootView.findViewById(R.id.deck_description_tv)).setText(mDecks.get(sortedDeckIds.get(this.pos)).getDescription().trim());

            // Every row but the last gets a true tag under line_item_divider; the last row gets
            // null.
            itemView.setTag(R.id.line_item_divider, pos < getItemCount() - 1 ? true : null);
            Deck deck = mDecks.get(sortedDeckIds.get(this.pos));
            // A deck with zero cards gets a disabled study button with the inactive style; any
            // other count gets the dark style and white text.
            studyButton.setEnabled(deck.getNumFlashCards() != 0);
            if (deck.getNumFlashCards() == 0) {
                studyButton.setBackgroundResource(R.drawable.btn_rounded_grasp_inactive);
                studyButton.setTextColor(activity.getResources().getColor(R.color.grasp_inactive_fg, activity.getTheme()));
            } else {
                studyButton.setBackgroundResource(R.drawable.btn_rounded_grasp_dark);
                studyButton.setTextColor(Color.WHITE);
            }
            ownedImageView.setVisibility(deck.isCreatedByMe() ? View.VISIBLE : View.GONE);

            titleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // pos here is the bound position captured by the listener, so the deck is
                    // looked up at tap time through whatever sortedDeckIds then holds.
                    deckInteract.onDeckInfoClick(mDecks.get(sortedDeckIds.get(pos)).getId());
                }
            });

            studyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deckInteract.onStudyClick(mDecks.get(sortedDeckIds.get(pos)).getId());
                }
            });

            unsubscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks for confirmation first; the unsubscribe is sent only from the Handler
                    // callback below.
                    UBActivity.showMessageDialogCancelAndOption(activity, activity.getString(R.string.grasp_confirm_unsubscribe),
                            activity.getString(R.string.grasp_confirm_unsubscribe_confirm),
                            new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    // The deck is fetched when the message is handled, not when
                                    // the button was tapped, using the position captured at bind
                                    // time.
                                    deckInteract.onUnsubscribeClick(mDecks.get(sortedDeckIds.get(pos)));
                                    return false;
                                }
                            }), null);
                }
            });

        }

    }

}
