package com.dranorio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dranorio.AddRuleActivity;
import com.dranorio.R;
import com.dranorio.utils.Common;
import com.dranorio.utils.DatabaseManagerRealm;

/**
 * First tab of the rule details: the rule's values in the rule form, saved back to the rule.
 */
public class RuleProfile extends Fragment {

    AddRuleActivity.RuleForm moRuleForm;
    int miRuleId, miRuleActive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View moView = inflater.inflate(R.layout.layout_rule_form, container, false);
        Bundle loBundle = getArguments();
        miRuleId = loBundle.getInt("ruleId");
        miRuleActive = loBundle.getInt("ruleActive");

        moRuleForm = new AddRuleActivity.RuleForm(moView);
        moRuleForm.fill(moRuleForm.etRuleName, loBundle.getString("ruleName"));
        moRuleForm.fill(moRuleForm.etSenderNumber, loBundle.getString("ruleFromNumber"));
        moRuleForm.fill(moRuleForm.etSenderName, loBundle.getString("ruleFromName"));
        moRuleForm.fill(moRuleForm.etFilterWord, loBundle.getString("ruleFilterWord"));
        moRuleForm.fill(moRuleForm.etReceiverNumber, loBundle.getString("ruleToNumber"));
        moRuleForm.fill(moRuleForm.etReceiverName, loBundle.getString("ruleToName"));
        moRuleForm.fill(moRuleForm.etEmail, loBundle.getString("ruleEmail"));
        moRuleForm.setSimSlot(loBundle.getInt("ruleSimSlot", 2));

        moView.findViewById(R.id.btnSave).setOnClickListener(v -> saveRule());
        return moView;
    }

    /** Tells the user whether updateRule stored the changes (1) or not (2), then queues a backup. */
    void saveRule() {
        if (!moRuleForm.validate()) return;
        AddRuleActivity.RuleForm f = moRuleForm;
        int result = new DatabaseManagerRealm(getActivity()).updateRule(miRuleId, f.text(f.etRuleName),
                f.text(f.etSenderNumber), f.text(f.etSenderName), f.text(f.etFilterWord),
                f.text(f.etReceiverNumber), f.text(f.etReceiverName), f.simSlot(), miRuleActive, f.text(f.etEmail));
        Common.toastMsgShort(getString(result == 1 ? R.string.rule_updated : R.string.rule_not_updated), getActivity());
        Common.triggerImmediateBackup(getActivity());
    }
}
