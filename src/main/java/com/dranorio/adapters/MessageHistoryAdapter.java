/*
 * Shows a rule's message history rows, each with message text, a formatted time and an error icon.
 * onBindViewHolder reads the tblHistories at the position and hides the bubble and time for null
 * entries. It shows the icon unless both the email and SMS statuses are nonzero. Tapping the icon
 * opens a non-cancelable dialog with the stored SMS and email error texts, which closes only
 * through its cancel image or OK button.
 */
package com.dranorio.adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranorio.R;
import com.dranorio.models.tblHistories;
import com.dranorio.utils.Common;
import com.dranorio.utils.Log;

import java.util.ArrayList;

/** Adapter per lista storico messaggi */
public class MessageHistoryAdapter extends RecyclerView.Adapter<MessageHistoryAdapter.ViewHolder> {

    Context moContex;
    /**
     * Backing list; a null entry still counts as a row and is bound as hidden content.
     */
    ArrayList<tblHistories> moRuleMessageList;

    public MessageHistoryAdapter(Context aContext, ArrayList<tblHistories> aoRuleMessageList)
    {
        moContex = aContext;
        moRuleMessageList = aoRuleMessageList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View moView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.messagehistory_design, viewGroup, false);
        return new ViewHolder(moView);
    }

    @Override
    public void onBindViewHolder(MessageHistoryAdapter.ViewHolder holder, final int position) {

        // This check guards every getter in the branch. A null row keeps its slot in getItemCount
        // but shows no background or time.
        if (moRuleMessageList.get(position) != null)
        {
            holder.mliMessageBackground.setVisibility(View.VISIBLE);
            holder.mtxtTimeDate.setVisibility(View.VISIBLE);
            holder.mtxtMessageBody.setText(moRuleMessageList.get(position).getStMessage());
            Log.i("TAG", "Log Adapter Date: " + moRuleMessageList.get(position).getStMessageTime());
            // The stored message time is turned into display text by Common.converLongToDate.
            holder.mtxtTimeDate.setText(Common.converLongToDate(moRuleMessageList.get(position).getStMessageTime()));
            // The icon is hidden only when both statuses are nonzero. For example, email status 1
            // with SMS status 0 shows it. INVISIBLE keeps the icon's space in the layout.
            if (moRuleMessageList.get(position).getInEmailStatus() != 0 && moRuleMessageList.get(position).getInSMSStatus() != 0)
                holder.mTxtErrorIcon.setVisibility(View.INVISIBLE);
            else holder.mTxtErrorIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.mliMessageBackground.setVisibility(View.GONE);
            holder.mtxtTimeDate.setVisibility(View.GONE);
        }

        // A listener is attached on every bind, for null rows too. It reads the row at the
        // position this bind received.
        holder.mTxtErrorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final Dialog msErrorDialog = new Dialog(moContex);
                msErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Not cancelable, so the back key and outside touches do not close it; the cancel
                // image and OK button below are the only ways out.
                msErrorDialog.setCancelable(false);
                msErrorDialog.setContentView(R.layout.error_dialog_message);
                TextView moTxtSMSError = msErrorDialog.findViewById(R.id.tvSMSErrorMessage);
                // The SMS and email error texts come straight from the history row.
                moTxtSMSError.setText(moRuleMessageList.get(position).getStSMSError());
                TextView moTxtEmailError = msErrorDialog.findViewById(R.id.tvEmailErrorMessage);
                moTxtEmailError.setText(moRuleMessageList.get(position).getStEmailError());
                ImageView moImgCancel = msErrorDialog.findViewById(R.id.ivErrorCancel);
                moImgCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        msErrorDialog.dismiss();
                    }
                });
                Button mBtnOk = msErrorDialog.findViewById(R.id.btnOk);
                mBtnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        msErrorDialog.dismiss();
                    }
                });
                msErrorDialog.show();
            }
        });

    }

    @Override
    public int getItemCount() {
        return moRuleMessageList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView mtxtTimeDate, mtxtMessageBody;
        ImageView mTxtErrorIcon;
        LinearLayout mliMessageBackground;

        /**
         * Looks up each row view by ID once, when the row layout is inflated.
         */
        public ViewHolder(View itemView)
        {
            super(itemView);
            mtxtTimeDate = itemView.findViewById(R.id.txtTimeDate);
            mtxtMessageBody = itemView.findViewById(R.id.txtMessageBody);
            mTxtErrorIcon = itemView.findViewById(R.id.txtErrorIcon);
            mliMessageBackground = itemView.findViewById(R.id.liMessageBackground);
        }
    }
}
