/*
 * Advances through the wizard's steps, one per button press. setWizard must be called before the
 * view is created, because onCreateView and showStep read the wizard directly. On the last step
 * the button stores a done flag under "wizard." plus the wizard id, pops this fragment and then
 * runs the wizard's action.
 */
package com.nordelia.viva.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.enel.mobile.nexo.R;
import com.nordelia.viva.models.Wizard;
import com.nordelia.viva.models.WizardSteps;
import util.PreferenceStore;

/** Shows a wizard's steps one at a time; the last step's button marks it done, closes it and runs its action. */
public class WizardFragment extends Fragment {
    public static final String TAG = "WizardFragment";

    private Wizard wizard;
    private int step;

    public Wizard getWizard() {
        return wizard;
    }

    public void setWizard(Wizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard, container, false);
        view.findViewById(R.id.wizard_button).setOnClickListener(v -> {
            // With three steps, presses at steps 0 and 1 advance, and the press at step 2
            // finishes.
            if (step == wizard.getSteps().size() - 1) {
                PreferenceStore.putBoolean(getContext(), "wizard." + wizard.getId(), true);
                getParentFragmentManager().popBackStack();
                wizard.getOnActionClick().invoke();
            } else {
                step++;
                showStep(view);
            }
        });
        showStep(view);
        return view;
    }

    private void showStep(View view) {
        // The wizard needs at least one step, since get(0) on an empty list throws.
        WizardSteps current = wizard.getSteps().get(step);
        ((TextView) view.findViewById(R.id.wizard_title)).setText(current.getTitle());
        ((Button) view.findViewById(R.id.wizard_button)).setText(
                current.getAction() != null ? current.getAction() : getString(R.string.rules_engine_next_button));
    }

    /**
     * Runs only the close callback; it neither pops the fragment nor marks the wizard done.
     */
    public void closeWizard() {
        wizard.getOnCloseWizardClick().invoke();
    }
}
