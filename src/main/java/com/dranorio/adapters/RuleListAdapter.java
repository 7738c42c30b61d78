/*
 * Lists rules with their name, an enable switch and a badge counting stored history rows for each
 * rule. Each bind queries DatabaseManagerRealm by rule ID for that rule's history. A tap on the
 * row starts RuleDetailActivity, passing the rule's fields as intent extras. The constructor also
 * creates a DatabaseManager and an update intent carrying BROADCAST_ACTION.
 */
package com.dranorio.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranorio.R;
import com.dranorio.RuleDetailActivity;
import com.dranorio.models.tblHistories;
import com.dranorio.models.tblRules;
import com.dranorio.utils.CupertinoSwitch;
import com.dranorio.utils.DatabaseManager;
import com.dranorio.utils.DatabaseManagerRealm;
import com.dranorio.utils.Log;

import java.util.ArrayList;

/** Adapter per lista regole */
public  class RuleListAdapter extends RecyclerView.Adapter<RuleListAdapter.ViewHolder>
{
    Context moContext;
    /**
     * Rules shown, one row per entry, indexed directly by adapter position.
     */
    ArrayList<tblRules> moMessageInfos;
    DatabaseManager moDatabaseManager;
    DatabaseManagerRealm moDatabaseManagerRealm;
    /**
     * Overwritten on every bind with the history rows of the rule being bound, so it holds only
     * the last-bound rule's rows.
     */
    ArrayList<tblHistories> moRuleMessageList;

    /**
     * Intent created in the constructor with BROADCAST_ACTION as its action.
     */
    Intent moIntentUpdateUI;

    public static final String BROADCAST_ACTION = "com.dranorio.homeactivity.updateui";

    public RuleListAdapter(Context aContext, ArrayList<tblRules> aoMessageInfos)
    {
        moContext = aContext;
        moMessageInfos = aoMessageInfos;
        moDatabaseManager = new DatabaseManager(moContext);
        moDatabaseManagerRealm = new DatabaseManagerRealm(moContext);
        moIntentUpdateUI = new Intent(BROADCAST_ACTION);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View moView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rule_list_design, viewGroup, false);
        return new ViewHolder(moView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        holder.mTxtRuleName.setText(moMessageInfos.get(position).getStRuleName());
        Log.i("Adapters", "inRuleActive" +moMessageInfos.get(position).getInRuleActive());

        // The switch is checked when inRuleActive is 0 and unchecked for any other value, such as
        // 1.
        if (moMessageInfos.get(position).getInRuleActive() == 0)
            holder.moToggleEnableDisable.setChecked(true);
        else  holder.moToggleEnableDisable.setChecked(false);
        // Fetch the message count for the respective Rule.

        moRuleMessageList = moDatabaseManagerRealm.findHistoryById(moMessageInfos.get(position).getInRuleID());

        // History rows are looked up by rule ID. The count badge is made visible only when at
        // least one exists, and hidden otherwise.
        if (moRuleMessageList.size() > 0)
        {

            // A second findHistoryById call for the same rule ID supplies the count. With three
            // history rows, "" + count gives the text "3". Converting to a String matters, because
            // setText(int) would treat the number as a resource ID.
            int count = moDatabaseManagerRealm.findHistoryById(moMessageInfos.get(position).getInRuleID()).size();
            if (count > 0) {
                holder.mrlMessageCount.setVisibility(View.VISIBLE);
                holder.mtxtRuleMessageCount.setText("" + count);
            }

        }
        else holder.mrlMessageCount.setVisibility(View.GONE);
        // On tap, the rule's fields travel as extras under fixed keys, and RuleDetailActivity must
        // read the same names, including "ruletoNum" with its lowercase t.
        holder.mliRuleList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                {
                    Intent moIntentRuleDetail = new Intent(moContext, RuleDetailActivity.class);
                    // position is the value passed to this bind, captured by the listener.
                    moIntentRuleDetail.putExtra("ruleId", moMessageInfos.get(position).getInRuleID());
                    moIntentRuleDetail.putExtra("ruleName", moMessageInfos.get(position).getStRuleName());
                    moIntentRuleDetail.putExtra("ruleFromNum", moMessageInfos.get(position).getStSenderNumber());
                    moIntentRuleDetail.putExtra("ruleFilterWord", moMessageInfos.get(position).getStFilterWord());
                    moIntentRuleDetail.putExtra("ruletoNum", moMessageInfos.get(position).getStReceiverNumber());
                    moIntentRuleDetail.putExtra("ruleFromName", moMessageInfos.get(position).getStSenderName());
                    moIntentRuleDetail.putExtra("ruleToName", moMessageInfos.get(position).getStReceiverName());
                    // The message count and SIM slot extras come from the rule's own getters, not
                    // from the history query above.
                    moIntentRuleDetail.putExtra("ruleCountMsg", moMessageInfos.get(position).getIntMsgCount());
                    moIntentRuleDetail.putExtra("ruleSimslot", moMessageInfos.get(position).getInSimSlot());
                    moIntentRuleDetail.putExtra("ruleEmail",moMessageInfos.get(position).getStEmail());
                    Log.i("RuleListadapter1.1", moMessageInfos.get(position).getInSimSlot()+"");
                    moContext.startActivity(moIntentRuleDetail);
                }
            }
        });


        // The long press runs a history lookup and ignores its size. Returning false marks the
        // long press as not consumed.
        holder.mliRuleList.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                moDatabaseManagerRealm.findHistoryById(moMessageInfos.get(position).getInRuleID()).size();
                return false;
            }
        });
    }
    @Override
    public int getItemCount() {
        return moMessageInfos.size();
    }

    /**
     * Caches the row views by ID when a row layout is inflated.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        CheckBox moCheckBox;
        TextView mTxtRuleName;
        TextView moTxtCount, moTxtTime;
        TextView mtxtRuleMessageCount;
        CupertinoSwitch moToggleEnableDisable;
        LinearLayout mliRuleList;
        RelativeLayout mrlMessageCount,  mrldelete;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            mTxtRuleName = itemView.findViewById(R.id.txtRuleName);
            mliRuleList = itemView.findViewById(R.id.liRuleList);

            moTxtTime = itemView.findViewById(R.id.txtTime);
            // Badge container whose visibility onBindViewHolder sets from the history count.
            mrlMessageCount = itemView.findViewById(R.id.rlMessageCount);
            mtxtRuleMessageCount = itemView.findViewById(R.id.txtRuleMessageCount);
            moToggleEnableDisable = itemView.findViewById(R.id.toggleEnableDisable1);
        }
    }
}
