/*
 * Binds a list of rules to rows that show the rule name, either an on/off switch or a delete
 * button, and a forwarding count with a last-trigger time read from the history store. The
 * ArrayList given to the constructor drives the row count and every bind, not the RealmResults
 * handed to the superclass. Each bind attaches listeners that write changes through
 * DatabaseManagerRealm, change that same list in place, and report the updated list to the hosting
 * Context through its callback interfaces. Tapping a row opens RuleDetailActivity with the rule's
 * fields as intent extras.
 */
package com.dranorio.models;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dranorio.R;
import com.dranorio.RuleDetailActivity;
import com.dranorio.utils.Common;
import com.dranorio.utils.CupertinoSwitch;
import com.dranorio.utils.DatabaseManagerRealm;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;

public class RuleListRealmAdapter extends RealmRecyclerViewAdapter<tblRules,RuleListRealmAdapter.ViewHolder> {

    Context moContext;
    Boolean mbIsSelectedAll = false;
    Boolean mbIsFromLongPress = false;
    /**
     * Set once in the constructor; when true, every row shows the delete button on a grey panel
     * instead of the switch.
     */
    Boolean mbIsDeleteView = false;
    /**
     * The list every row is read from; deletes and toggles change it in place, and this same list
     * object is passed to the host callbacks.
     */
    ArrayList<tblRules> moMessageInfos;
    /**
     * Assigned in onCreateViewHolder and used for the delete and activate writes, so those writes
     * rely on a holder having been created first, which RecyclerView does before any bind.
     */
    DatabaseManagerRealm mDatabaseManagerRealm;
    Intent moIntentUpdateUI;
    DatabaseManagerRealm moDatabaseManagerRealm;
    /**
     * Public and static, so other classes can refer to the same action string that
     * moIntentUpdateUI carries.
     */
    public static final String BROADCAST_ACTION = "com.pts.smsforwarder.homeactivity.updateui";
    /**
     * Overwritten on every bind and on every switch change, so it only holds the history of the
     * row handled last.
     */
    ArrayList<tblHistories> moRuleMessageList;
    private DeletItemsCallback moDeleteItemsCallBack;
    private DisableCallback moDisableCallBack;

    ArrayList<tblRules> moDeleteList = new ArrayList<>();

    /**
     * The context must implement both DeletItemsCallback and DisableCallback, because the casts
     * below throw ClassCastException otherwise.
     */
    public RuleListRealmAdapter(RealmResults<tblRules> data,Context context, ArrayList<tblRules> values, boolean isFromDelete){
        super(data);
        this.moContext = context;
        this.moMessageInfos = values;
        this.mbIsDeleteView = isFromDelete;
        moDatabaseManagerRealm = new DatabaseManagerRealm(moContext);
        moIntentUpdateUI = new Intent(BROADCAST_ACTION);
        moDeleteItemsCallBack = (DeletItemsCallback) moContext;
        moDisableCallBack = (DisableCallback) moContext;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The parent supplies layout params, but the row is not attached to it, because
        // RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rule_list_design, parent, false);
        mDatabaseManagerRealm = new DatabaseManagerRealm(moContext);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // Counts the ArrayList, so any removal from it must be followed by a notify call, as the
        // delete handler does.
        return moMessageInfos.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.mTxtRuleName.setText(moMessageInfos.get(position).getStRuleName());

        if(mbIsDeleteView){
            holder.moLlRight.setBackgroundColor(moContext.getResources().getColor(R.color.grey_delete));
            holder.moImgDelete.setVisibility(View.VISIBLE);
            holder.moToggleEnableDisable.setVisibility(View.GONE);
        }
        else {
            holder.moImgDelete.setVisibility(View.GONE);
            holder.moToggleEnableDisable.setVisibility(View.VISIBLE);
        }

        // An active rule is stored as 0
        if(moMessageInfos.get(position).getInRuleActive()==0){
            holder.moToggleEnableDisable.setChecked(true);
        }else{
            holder.moToggleEnableDisable.setChecked(false);
        }

        // Reversing the query result puts its final record at index 0, and that record supplies
        // the Last Triggered time below.
        moRuleMessageList = moDatabaseManagerRealm.findHistoryById(moMessageInfos.get(position).getInRuleID());
        Collections.reverse(moRuleMessageList);


         // The listeners set up in this bind capture this bind's position, and a row keeps that
         // index until it is bound again.
         holder.moImgDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(moContext, R.style.AlertDialogTheme);
                builder.setCancelable(false);
                builder.setMessage(moContext.getString(R.string.alert_delete_rule));

                // The positive button, labelled cancel, only closes the dialog; the deletion is on
                // the negative button.
                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();

                    }
                });

                builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {

                        dialog.dismiss();
                        // The database delete uses the rule at the bound position, while the list
                        // removal uses the holder's current adapter position; the two agree as
                        // long as the row was rebound after any earlier removal.
                        mDatabaseManagerRealm.deleteRuleById(moMessageInfos.get(position).getInRuleID());

                        int position = holder.getAdapterPosition();
                        moMessageInfos.remove(position);
                        notifyItemRemoved(position);
                        // Rebinds the rows from the removed index on, so their listeners capture
                        // their new indices; for example, removing index 1 from four rules leaves
                        // three, and the range starts at 1 with a count of 3.
                        notifyItemRangeChanged(position, moMessageInfos.size());
                        // The host receives the shortened list after the view has been updated.
                        moDeleteItemsCallBack.onDelete(moMessageInfos);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                // getButton returns the button only after show has built the dialog's views, so
                // this colouring has to follow alert.show().
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(moContext.getResources().getColor(R.color.dialog_button_color));
            }
        });

         // The count and time views are shown only when the rule has history, and hidden for a
         // rule with none.
         if(moRuleMessageList.size()>0){
             // Queries the history again to get the count; for a rule with three records, the
             // label reads 3 SMS Forwarded.
             int count = moDatabaseManagerRealm.findHistoryById(moMessageInfos.get(position).getInRuleID()).size();
             if(count>0){
                 holder.moTxtCount.setVisibility(View.VISIBLE);
                 holder.moTxtTime.setVisibility(View.VISIBLE);
                 holder.moTxtCount.setText(count +" SMS Forwarded");

                 // Common.convertDateRuleList formats the stored time string of the first record
                 // in the reversed list.
                 holder.moTxtTime.setText("Last Triggered: "+ Common.convertDateRuleList(moRuleMessageList.get(0).getStMessageTime()));
             }

         } else {
             holder.moTxtCount.setVisibility(View.GONE);
             holder.moTxtTime.setVisibility(View.GONE);
         }


        holder.moToggleEnableDisable.setOnStateChangeListener(new CupertinoSwitch.OnStateChangeListener() {
            @Override
            public void onSwitchOn(CupertinoSwitch cs) {

            }

            @Override
            public void onSwitchOff(CupertinoSwitch cs) {

            }

            @Override
            public void onChanged(CupertinoSwitch cs, boolean isOn) {
                moRuleMessageList = moDatabaseManagerRealm.findHistoryById(moMessageInfos.get(position).getInRuleID());
                // Turning the switch on writes 0 and turning it off writes 1, both to the database
                // and to the in-memory rule, so a redraw before the list is reloaded binds the
                // same state.
                if(isOn){
                    mDatabaseManagerRealm.updateRuleActivate(moMessageInfos.get(position).getInRuleID(),0);
                    moMessageInfos.get(position).setInRuleActive(0);
                    // The host receives the whole list, not just the changed rule.
                    moDisableCallBack.onDisable(moMessageInfos);
                }
                else {
                    mDatabaseManagerRealm.updateRuleActivate(moMessageInfos.get(position).getInRuleID(),1);
                    moMessageInfos.get(position).setInRuleActive(1);
                    moDisableCallBack.onDisable(moMessageInfos);
                }
            }
        });

        holder.mliRuleList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each extra is taken from the in-memory list at this bind's position, and
                // ruleActive carries the same 0 or 1 flag the switch writes.
                Intent moIntent = new Intent(moContext,RuleDetailActivity.class);
                moIntent.putExtra("ruleId",moMessageInfos.get(position).getInRuleID());
                moIntent.putExtra("ruleName",moMessageInfos.get(position).getStRuleName());
                moIntent.putExtra("ruleFromNum",moMessageInfos.get(position).getStSenderNumber());
                moIntent.putExtra("ruleFilterWord",moMessageInfos.get(position).getStFilterWord());
                moIntent.putExtra("ruletoNum",moMessageInfos.get(position).getStReceiverNumber());
                moIntent.putExtra("ruleFromName",moMessageInfos.get(position).getStSenderName());
                moIntent.putExtra("ruleToName",moMessageInfos.get(position).getStReceiverName());
                moIntent.putExtra("ruleCountMsg",moMessageInfos.get(position).getIntMsgCount());
                moIntent.putExtra("ruleSimSlot",moMessageInfos.get(position).getInSimSlot());
                moIntent.putExtra("ruleActive",moMessageInfos.get(position).getInRuleActive());
                moIntent.putExtra("ruleEmail",moMessageInfos.get(position).getStEmail());
                Log.i("ruleSimSlot", String.valueOf(moMessageInfos.get(position).getInSimSlot()));
                Log.i("ruleActive", String.valueOf( moMessageInfos.get(position).getInRuleActive()));
                moContext.startActivity(moIntent);

            }
        });

        // Only the last row shows the blank spacer; the else branch hides it again because a
        // holder can be rebound, for instance after a delete shifts rows up.
        if(moMessageInfos.size()-1==position)
            holder.mllBlank.setVisibility(View.VISIBLE);
        else
            holder.mllBlank.setVisibility(View.GONE);

    }



    /**
     * Holds the views of one rule_list_design row, looked up once when the holder is created so
     * that later binds do not search the view tree.
     */
    class ViewHolder extends RecyclerView.ViewHolder{

        TextView mTxtRuleName;
        CardView mliRuleList;
        RelativeLayout mrlMessageCount,mrldelete,mllBlank;
        TextView mtxtRuleMessageCount;
        ImageButton moImgDelete;
        TextView moTxtTime,moTxtCount;
        CupertinoSwitch moToggleEnableDisable;
        LinearLayout moLlRight;

        public ViewHolder(View itemView) {
            super(itemView);

            mTxtRuleName = itemView.findViewById(R.id.txtRuleName);
            mliRuleList = itemView.findViewById(R.id.liRuleList);
            mrlMessageCount = itemView.findViewById(R.id.rlMessageCount);
            mtxtRuleMessageCount = itemView.findViewById(R.id.rlMessageCount);
            moTxtCount = itemView.findViewById(R.id.txtCount);
            moTxtTime = itemView.findViewById(R.id.txtTime);
            moLlRight = itemView.findViewById(R.id.llRight);
            moImgDelete = itemView.findViewById(R.id.imgDelete);
            moToggleEnableDisable = itemView.findViewById(R.id.toggleEnableDisable1);
            mllBlank = itemView.findViewById(R.id.llBlank);
        }
    }

    private void showAllBoxes(){

        for(int i=0; i<moMessageInfos.size();i++){
            mbIsSelectedAll = true;
        }
        notifyDataSetChanged();
    }

    private void hideAllBoxes(){

        for(int i=0; i<moMessageInfos.size();i++){
            mbIsSelectedAll = true;

        }
        notifyDataSetChanged();
    }

    public interface LongPressCallback{
        void onLongPress();

    }

    /**
     * Implemented by the host context and called after a confirmed delete with the list that
     * remains.
     */
    public interface DeletItemsCallback{
        void onDelete(ArrayList<tblRules> values);
    }

    /**
     * Implemented by the host context and called after each switch change with the full list, its
     * changed rule already updated.
     */
    public interface DisableCallback{
        void onDisable(ArrayList<tblRules> values);
    }

    /**
     * Each index counts as its own view type, so the recycled-view pool only offers a holder to a
     * row with the same index.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }



}
