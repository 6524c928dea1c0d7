/*
 * Shows a RecyclerView list of Message2 notices, each with a title, an HTML subtitle, a formatted
 * date, a dismiss button and a row of buttons built from the message's JSON action list.
 * bindActions fills a row and stores that row's Context in the shared context field, which the
 * click handlers and findProductByToken then rely on, so a row must be bound before any of them
 * run. Each action button dispatches on its numeric ACTION id to open a bill, delete it, drop a
 * sync error and resync, open stock entry or the add-product screen for a product named in the
 * stored sync error, start an activity by class name, or share text. Dismissing deletes the
 * message from MessageStore and from the in-memory list through removeItem.
 */
package app.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.AddProductActivity;
import com.lorverex.billsapp.activities.StockEntryActivity;
import com.lorverex.billsapp.activities.ViewBillActivity;
import com.lorverex.billsapp.services.SyncDataService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Bill;
import app.model.InvoiceDocument;
import app.model.LineItem2;
import app.model.Message2;

import app.storage.BillRepository;
import app.storage.ItemStore;
import app.storage.MessageStore;
import app.storage.PreferenceStore;
import app.storage.SyncErrorDao;

import app.util.AppUtils;

public class ActionListAdapter extends RecyclerView.Adapter<ActionListAdapter.ActionViewHolder> {
    /**
     * The caller's list, kept by reference and holding Message2 objects (bindActions casts each
     * one); removeItem removes from it directly, so the caller sees the same removals.
     */
    private ArrayList items;
    /**
     * Set on every bind from the bound row's view; click handlers and findProductByToken read it,
     * so it is null until the first bind.
     */
    private Context context;
    private PreferenceStore preferences;

    public class ActionViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView detailView;
        private final ImageButton actionButton;
        private final LinearLayout buttonContainer;

        public ActionViewHolder(View view) {
            // Describes an item view and metadata about its place within the RecyclerView.
            super(view);
            titleView = view.findViewById(R.id.title);
            subtitleView = view.findViewById(R.id.subtitle);
            detailView = view.findViewById(R.id.detail);
            // The view with id example is the per-row dismiss button that bindActions wires up and
            // hides for status 2.
            actionButton = view.findViewById(R.id.example);
            buttonContainer = view.findViewById(R.id.btn_container);
        }
    }


    /**
     * Keeps the given list itself rather than a copy, so later changes the caller makes to it show
     * up after a notify call.
     */
    public ActionListAdapter(ArrayList handlers) {
        items = handlers;
    }

    // Finds the line item with the given product token in a bill, filling in its item code if missing.
    private LineItem2 findProductByToken(String productToken, String billId) {
        // Returns null when the bill is not found, the token is null or no item in the bill's
        // details carries this itemtoken.
        Bill bill = BillRepository.getInstance(context).getBillById(billId, true);
        String billDetails;
        ItemStore itemStore;
        LineItem2 lineItem = null;

        if (bill != null && productToken != null) {
            billDetails = bill.getDetails();
            JSONArray productsList = new InvoiceDocument(billDetails).getItems(); // Items of the bill.

            // Walks the bill's item array in order and stops at the first item whose itemtoken
            // matches; earlier entries that fail to parse are skipped.
            for(int i=0; i<productsList.length(); i++) {
                try {
                    JSONObject item = productsList.getJSONObject(i);
                    // getString throws JSONException when the key is absent, and the catch below
                    // then moves on to the next item.
                    String itemToken = item.getString("itemtoken");

                    if (itemToken == null || !itemToken.equals(productToken)) {
                        continue; // continue until it finds matching item id.
                    } else {
                        String itemId;
                        lineItem = new LineItem2(item);
                        itemId = lineItem.getItemCode();

                        // A matched item without an item code first borrows the code stored in
                        // ItemStore for the same token, and only if that is also missing gets a
                        // new code built from the store's current maximum by
                        // AppUtils.incrementCounter.
                        if (itemId == null) {
                            itemStore = ItemStore.getInstance(context);
                            LineItem2 storedItem = itemStore.getItemByToken(productToken);

                            if (storedItem != null) {
                                itemId = storedItem.getItemCode();
                            }
                            if (itemId == null) {
                                String maxCode = itemStore.getMaxItemCode();
                                itemId = AppUtils.incrementCounter(maxCode);
                            }
                            // The code is set on the returned LineItem2 object only; nothing here
                            // writes it back to the bill or to ItemStore.
                            lineItem.setItemCode(itemId);
                        }
                        break;
                    }
                } catch ( JSONException e ) {
                    // on any errors continue.
                }
            }
        }
        return lineItem;
    }

    /**
     * Method is called by RecyclerView to display the message at the specified position.
     * This method should update the contents of the ViewHolder to reflect the item at the given position.
     **/
    public void bindActions(final ActionViewHolder holder, int position) {
        // Guards against a position past the end of the list, which leaves the holder's views as
        // they were.
        if (position < items.size()) {
            Context ctx =  holder.itemView.getContext();
            // Refreshing context and preferences here makes the latest bound row's context the one
            // every handler in this adapter uses.
            context = ctx;
            preferences = PreferenceStore.getInstance(ctx);

            final Message2 message = (Message2) items.get(position);

            if(message != null) {
                String title = message.getTitle();
                String subTitle = message.getSubtitle();
                String date = message.getDate();
                // getStatus must hold decimal digits; a null or non-numeric status makes parseInt
                // throw NumberFormatException and the bind fails.
                int status = Integer.parseInt(message.getStatus());

                JSONArray actions = null;

                // The click detail is a JSON array of action objects; if it is null or does not
                // parse, actions stays null and the row gets no action buttons.
                String actionsJson = message.getClickDetail();
                if (actionsJson != null) {
                    try {
                        actions = new JSONArray( actionsJson );
                    } catch ( JSONException e ) {
                        // Ignore
                    }
                }

                // Title and date are always written. A missing subtitle leaves the subtitle
                // view empty.
                holder.titleView.setText(title);
                if (subTitle != null) {
                    // LinkMovementMethod makes links in the HTML subtitle tappable; without it the
                    // anchors render but do not respond.
                    holder.subtitleView.setMovementMethod(LinkMovementMethod.getInstance());
                    holder.subtitleView.setText(Html.fromHtml(subTitle));
                } else {
                    holder.subtitleView.setText("");
                }

                    // Prefers a local-time conversion of the date; when toLocalTimestamp returns
                    // null the raw date is shown in the long date format instead.
                    String localTimestamp = AppUtils.toLocalTimestamp(date);
                    if(localTimestamp != null) {
                        holder.detailView.setText(AppUtils.formatDateTime(localTimestamp));
                    } else {
                        holder.detailView.setText(AppUtils.formatDateLong(date));
                    }

                // The listener captures the position given at bind time, and removeItem later
                // removes by that index.
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageStore messageStore = MessageStore.getInstance(context);
                        messageStore.deleteMessage(message.getToken());

                        removeItem(position);
                    }
                });

                // Hide close button.
                if (status == 2) {
                    holder.actionButton.setVisibility(View.GONE);
                } else {
                    holder.actionButton.setVisibility(View.VISIBLE);
                }

                // Setup buttons based on actions object received.
                // clear previous buttons.
                holder.buttonContainer.removeAllViews();

                if (actions != null) {
                    for(int j = 0; j < actions.length(); j++) {
                        try {
                            // LABEL and ACTION are required: if either is missing or of the wrong
                            // type, JSONException skips just this action and the loop goes on with
                            // the next one.
                            JSONObject action = actions.getJSONObject(j);

                            // Setup action properties.
                            final String actionLabel = action.getString("LABEL");
                            final int actionId = action.getInt("ACTION");
                            String tmpActivityName = null;
                            String messageText = null;

                            // Setup custom activity as needed.
                            if(action.isNull("ACTIVITY_NAME")) {
                                tmpActivityName = null;
                            } else {
                                tmpActivityName = action.getString("ACTIVITY_NAME");
                            }

                            // Get message text for share actions.
                            if(action.isNull("TEXT")) {
                                messageText = null;
                            } else {
                                messageText = action.getString("TEXT");
                            }

                            // Setup final variables for use inside onclick method.
                            final String activityName = tmpActivityName;
                            final String actionText = messageText;

                            final Button dynamicButton = new Button(context);
                            dynamicButton.setText(actionLabel);
                            dynamicButton.setMaxLines(1);

                            // Uses the system display density to turn 35 dp into pixels for the
                            // button height, for example 35 × 2.0 = 70 px on a density-2 screen.
                            final float scale = Resources.getSystem().getDisplayMetrics().density;
                            int marginsDp = (int) (35f * scale);

                            dynamicButton.setPadding(0,0,0,0);
                            dynamicButton.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.button_border));

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    marginsDp);
                            // These margins are raw pixels, not dp, so they look thinner on denser
                            // screens.
                            params.setMargins(5,5, 5, 5);
                            dynamicButton.setLayoutParams(params);
                            // setTextSize with a bare number uses scaled pixels, so the label
                            // follows the user's font size setting.
                            dynamicButton.setTextSize(11);

                            // Setup action for this button.
                            dynamicButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    MessageStore messageStore = MessageStore.getInstance( context );
                                    SyncErrorDao syncErrorDao = SyncErrorDao.getInstance(context); 
                                    BillRepository billRepository = BillRepository.getInstance(context);

                                    // The bill id the message was saved with.
                                    String billId = message.getBillId();

                                    String messageToken = message.getToken();
                                    String productToken = null;

                                    Class<?> activityClass;
                                    Intent modifyItemIntent;
                                    Intent startActivity;
                                    // Action ids outside 0 to 7 fall through the switch and the
                                    // click does nothing.
                                    switch (actionId) {
                                        case 0:
                                            // Open bill in View bill.
                                            if(billId == null || messageToken == null) return;
                                            Intent editIntent = new Intent(context, ViewBillActivity.class);
                                            editIntent.putExtra("_id", billId);
                                            context.startActivity(editIntent);
                                            break;
                                        case 1:
                                            // Delete bill.
                                            if(billId == null || messageToken == null) return;

                                            messageStore.deleteMessage( messageToken );
                                            // Cases 1 to 4 all use the same generatebill6 key to
                                            // find the sync error recorded for this bill.
                                            syncErrorDao.deleteSyncError( "generatebill6", billId );
                                            // Deletes the message, its sync error and the bill, in
                                            // that order, before dropping the row from the list.
                                            billRepository.deleteBill( billId );

                                            removeItem(position);
                                            break;
                                        case 2:
                                            // Ignore Once.
                                            if(billId == null || messageToken == null) return;

                                            // Drops the message and sync error but keeps the bill,
                                            // then queues a full sync with the ALL action through
                                            // SyncDataService.
                                            messageStore.deleteMessage( messageToken );
                                            syncErrorDao.deleteSyncError( "generatebill6", billId );

                                            removeItem(position);

                                            // Fire a background sync service.
                                            startActivity = new Intent(context, SyncDataService.class);
                                            startActivity.setAction("com.lorverex.billsapp.services.action.ALL");
                                            SyncDataService.enqueue(context, startActivity);
                                            break;
                                        case 3:
                                            // Add Missing Products.
                                            if(billId == null || messageToken == null) return;

                                            // Get product id.
                                            String errorMessage = syncErrorDao.getSyncError("generatebill6", billId).getArgs();

                                            try {
                                                JSONObject errorObject = new JSONObject( errorMessage );
                                                JSONObject error = errorObject.getJSONObject("error");
                                                productToken = error.getString("producttoken");
                                            } catch ( JSONException e ) {
                                                // Ignore
                                            }

                                            if ( productToken != null ) {
                                                modifyItemIntent = new Intent(context, StockEntryActivity.class);
                                                // REORDER_TO_FRONT brings an existing instance of
                                                // the activity forward instead of stacking a new
                                                // one.
                                                modifyItemIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                modifyItemIntent.putExtra( "item_token", productToken );
                                                // Load Item Edit Activity
                                                context.startActivity(modifyItemIntent);
                                            } else {
                                                Toast.makeText(context, context.getString(R.string.internet_error_1), Toast.LENGTH_LONG).show();
                                            }
                                            break;
                                        case 4:
                                            // Redirect to add item to bill.
                                            if(billId == null || messageToken == null) return;

                                            // Get product id.
                                            String errorMessage2 = syncErrorDao.getSyncError("generatebill6", billId).getArgs();
                                            LineItem2 lineItem;

                                            try {
                                                JSONObject errorObject = new JSONObject( errorMessage2 );
                                                JSONObject error = errorObject.getJSONObject("error");
                                                productToken = error.getString("producttoken");
                                            } catch ( JSONException e ) {
                                                // Ignore
                                            }

                                            if (productToken != null) {
                                                // Builds the line item from the bill's own details
                                                // and gives it an item code if it lacks one; when no
                                                // matching item is found nothing is opened and no
                                                // message is shown.
                                                lineItem = findProductByToken(productToken, billId);

                                                if ( lineItem != null ) {
                                                    modifyItemIntent = new Intent(context, AddProductActivity.class);
                                                    modifyItemIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                                                    // The cast requires LineItem2 to implement
                                                    // Parcelable, or it throws ClassCastException here.
                                                    modifyItemIntent.putExtra( "item", (Parcelable) lineItem );
                                                    // Load Item Edit Activity
                                                    context.startActivity(modifyItemIntent);
                                                }
                                            } else {
                                                Toast.makeText(context, context.getString(R.string.internet_error_1), Toast.LENGTH_LONG).show();
                                            }
                                            break;
                                        case 5:
                                            // Custom Activity link.
                                            if(activityName != null) {
                                                try {
                                                    // The activity is resolved by its fully qualified
                                                    // class name; an unknown name is swallowed and only
                                                    // printed in debug mode.
                                                    activityClass = Class.forName(activityName);
                                                    Intent activityIntent = new Intent(context, activityClass);
                                                    context.startActivity(activityIntent);
                                                } catch (ClassNotFoundException e) {
                                                    if(AppUtils.debugMode)
                                                        e.printStackTrace();
                                                }
                                            }
                                            break;
                                        case 6:
                                            // Native share action.
                                            if (actionText == null)
                                                return;
                                            // Share message.
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, actionText);
                                            sendIntent.setType("text/plain");

                                            // Wraps the send intent in a system chooser titled
                                            // Share, so the user picks the target app.
                                            Intent shareIntent = Intent.createChooser(sendIntent, "Share");
                                            context.startActivity(shareIntent);
                                            break;
                                        case 7:
                                            // Direct share without a chooser.
                                            if(actionText == null)
                                                return;

                                            try{
                                                // Share message.
                                                Intent sendWsIntent = new Intent();
                                                sendWsIntent.setAction(Intent.ACTION_SEND);
                                                sendWsIntent.putExtra(Intent.EXTRA_TEXT, actionText);
                                                sendWsIntent.setType("text/plain");

                                                // Without a chooser the system resolves the send
                                                // intent directly; when no app handles it,
                                                // ActivityNotFoundException is caught and a toast is
                                                // shown.
                                                context.startActivity(sendWsIntent);
                                            } catch (ActivityNotFoundException ex) {
                                                Toast.makeText(context, "You do not have Whats app installed to share on it." , Toast.LENGTH_LONG).show();
                                            }
                                            break;
                                    }
                                }
                            });

                            holder.buttonContainer.addView( dynamicButton );

                        } catch (JSONException e) {
                            // A malformed action entry only drops its own button, not the rest of
                            // the row.
                            continue;
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public ActionListAdapter.ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        // This method is called whenever RecyclerView needs a new ViewHolder of the given viewType to represent an item.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params from XML apply.
        view = inflater.inflate(R.layout.action_row_item, parent, false);

        return new ActionListAdapter.ActionViewHolder(view);
    }

    public void removeItem(int position) {
        // The list changes before notifyItemRemoved and notifyItemRangeChanged get the removed
        // position and the new size.
        items.remove(position);
        // Removed rows animate out, and the range update rebinds the rows after them so their
        // listeners capture the shifted positions; for example, removing index 1 from 5 items
        // leaves 4 and calls notifyItemRangeChanged(1, 4).
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size());
    }

    /**
     *  Method to return the total number of items in the data set.
     */
    @Override
    public int getItemCount() {
        // Reads the live size of the shared list, so it reflects removals made through removeItem.
        return items.size();
    }

    /**
     *  Method is called by RecyclerView to display the data at the specified position.
     *  This method should update the contents of the ViewHolder to reflect the item at the given position.
    ***/
    @Override
    public void onBindViewHolder(ActionListAdapter.ActionViewHolder holder, int position) {
        // All binding work, including the click wiring, happens in bindActions.
        bindActions(holder, position );
    }
}
