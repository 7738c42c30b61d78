package com.dranorio.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranorio.R;
import com.dranorio.adapters.MessageHistoryAdapter;
import com.dranorio.models.tblHistories;
import com.dranorio.utils.DatabaseManagerRealm;
import com.dranorio.utils.Log;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the forwarding history of one rule and lets the user clear it.
 */
public class RuleHistory extends Fragment {

    View moView;
    RecyclerView mrcMessageHistory;
    Button moBtnDeleteHistory;
    TextView moTxtNoData;
    int miRuleId;
    AlertDialog moAlertDialog;
    int visibleMessageCounnt=0;

    DatabaseManagerRealm moDatabaseManagerRealm;

    ArrayList<tblHistories> moRuleMessageList =  new ArrayList<>();
    ArrayList<tblHistories> moRuleMessageListTemp =  new ArrayList<>();

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String countStr);
    }

    public RuleHistory() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        moDatabaseManagerRealm = new DatabaseManagerRealm(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        moView = inflater.inflate(R.layout.fragment_rule_history, container, false);

        mrcMessageHistory = moView.findViewById(R.id.rcMessageHistory);
        moBtnDeleteHistory = moView.findViewById(R.id.btnDeleteHistory);
        moTxtNoData = moView.findViewById(R.id.txtNoData);

        // The fragment must be created with an arguments bundle holding "ruleId"; without
        // arguments this line throws.
        miRuleId = getArguments().getInt("ruleId");

        moRuleMessageList = moDatabaseManagerRealm.findHistoryById(miRuleId);
        // Both fields point to the same list object, so the reversal below also applies to the
        // list the delete loop walks.
        moRuleMessageListTemp = moRuleMessageList;

        if(moRuleMessageList.size()>0)
        {
            moBtnDeleteHistory.setVisibility(View.VISIBLE);
            moTxtNoData.setVisibility(View.GONE);
        }
        else {
            moBtnDeleteHistory.setVisibility(View.GONE);
            moTxtNoData.setVisibility(View.VISIBLE);
        }

        // Reverses the stored order for display. It runs after the empty check because only the
        // order changes, not the size.
        Collections.reverse(moRuleMessageList);

        MessageHistoryAdapter moMessageHistoryAdapter = new MessageHistoryAdapter(getActivity(), moRuleMessageList);
        mrcMessageHistory.setLayoutManager(new LinearLayoutManager(getActivity()));
        mrcMessageHistory.setAdapter(moMessageHistoryAdapter);

        try {
            // The host activity must implement OnFragmentInteractionListener. A failed cast is
            // rethrown with a clearer message; a null activity skips the count below.
            mListener = (OnFragmentInteractionListener) getActivity();
        }catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnFragmentInteractionListener");
        }

        if(mListener!=null)
        {

            // Null entries are left out of the count reported to the host.
            visibleMessageCounnt = 0;
            for (tblHistories moMessageInfo:moRuleMessageList) {
                if(moMessageInfo!=null)
                    visibleMessageCounnt++;
            }
            mListener.onFragmentInteraction(String.valueOf(visibleMessageCounnt));
        }

        moBtnDeleteHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertPopUp();
            }
        });

        return moView;
    }

    public void showAlertPopUp()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.alert_msg))
                .setTitle(getString(R.string.clear_history));
        // The positive slot holds Cancel and the negative slot holds Delete, so BUTTON_POSITIVE
        // below colours the Cancel button.
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // Deletes entry by entry using each history id, then rereads the rule's history
                // from the database.
                for (int i=0 ; i<moRuleMessageListTemp.size() ; i++)
                {
                    moDatabaseManagerRealm.deleteMessageHistory(moRuleMessageListTemp.get(i).getInHistoryId());
                }

                Log.i("DatabaseManagerRealm", "miRuleId: " + miRuleId);

                moRuleMessageList = moDatabaseManagerRealm.findHistoryById(miRuleId);

                MessageHistoryAdapter moMessageHistoryAdapter = new MessageHistoryAdapter(getActivity(), moRuleMessageList);
                mrcMessageHistory.setLayoutManager(new LinearLayoutManager(getActivity()));
                mrcMessageHistory.setAdapter(moMessageHistoryAdapter);

                // The empty state and a count of 0 are shown whatever the reread returns.
                moBtnDeleteHistory.setVisibility(View.GONE);
                moTxtNoData.setVisibility(View.VISIBLE);

                mListener.onFragmentInteraction(String.valueOf(0));

                Toast.makeText(getActivity(), getString(R.string.deleted_history), Toast.LENGTH_SHORT).show();
            }
        });

        //Creating dialog box
        AlertDialog moAlertDialog = builder.create();

        moAlertDialog.show();
        // getButton returns a button only after show(), so this must come after it.
        moAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_button_color));
    }


}
