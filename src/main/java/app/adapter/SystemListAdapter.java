/*
 * Binds each VantageSystem in the given list to a row of item_system_row that shows its name and
 * local address, and wires the row's button to update that system by id. An update first asks
 * SystemsManager to sync the system. Only when that step reports success does it ask
 * SystemsManager to download the system, so the download never starts after a failed sync. One
 * Outcome object per click receives every callback of both calls. It plays the matching sound and
 * shows a dialog for the end results, while the progress callbacks do nothing.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.media.DialogHelper;
import app.media.SoundPlayer;
import app.services.SystemsManager;
import app.vantage.model.VantageSystem;

import java.util.List;

import www.lifetronic.it.sweethome.R;

/**
 * One row per system, valid or not, with an update action that syncs the system's settings and
 * then downloads its graphics, showing each outcome.
 */
public class SystemListAdapter extends RecyclerView.Adapter<SystemListAdapter.ViewHolder> {

    /**
     * Held by reference, not copied: changes to this list reach the screen only after the owner
     * calls one of RecyclerView's notify methods.
     */
    private final List<VantageSystem> systems;

    public SystemListAdapter(List<VantageSystem> systems) {
        this.systems = systems;
    }

    /**
     * Caches the row's three views so that binding does not look them up again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView addressView;
        final Button updateButton;

        ViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.system_name);
            addressView = view.findViewById(R.id.system_address);
            updateButton = view.findViewById(R.id.system_update);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates without attaching, since RecyclerView adds the row itself; passing the parent
        // still gives the row the right layout params.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_system_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VantageSystem system = systems.get(position);
        holder.nameView.setText(system.getSystemName());
        holder.addressView.setText(system.getLocalIP() + ":" + system.getLocalPort());
        // The listener is set again on every bind, so a recycled row updates the system it now
        // shows; the id is captured here rather than the position.
        holder.updateButton.setOnClickListener(v -> updateSystem((Activity) v.getContext(), system.getId()));
    }

    @Override
    public int getItemCount() {
        return systems.size();
    }

    /**
     * A fresh Outcome per click, bound to the activity the clicked button's context gives.
     */
    private void updateSystem(Activity activity, int systemId) {
        Outcome outcome = new Outcome(activity);
        SystemsManager.syncSystem(systemId, outcome, new SystemsManager.StepCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onRequest() {
            }

            @Override
            public void onSuccess() {
                // Sync succeeded, so the download starts, with the same Outcome given for both of
                // its callback slots.
                SystemsManager.downloadSystem(systemId, outcome, outcome);
            }

            @Override
            public void onError() {
                // A failed sync ends the update here with an error dialog and sound, and no
                // download is attempted.
                outcome.show(R.string.dialog_cloud_error, R.string.dialog_graphics_not_found_message, R.raw.error_sound);
            }
        });
    }

    /**
     * Shows each outcome of the sync and of the download, with the sound of its kind.
     */
    private static class Outcome implements SystemsManager.SyncCallback, SystemsManager.ConnectCallback, SystemsManager.ExtractCallback {
        private final Activity activity;

        Outcome(Activity activity) {
            this.activity = activity;
        }

        /**
         * Resolves the message resource to text, then shows it as the String overload does.
         */
        void show(int title, int message, int sound) {
            show(title, activity.getString(message), sound);
        }

        void show(int title, String message, int sound) {
            // The sound starts on the calling thread; runOnUiThread runs the dialog at once when
            // already on the UI thread and posts it otherwise.
            SoundPlayer.play(activity, sound);
            activity.runOnUiThread(() -> DialogHelper.showDialog(activity, activity.getString(title), message));
        }

        @Override
        public void onFailure() {
            show(R.string.dialog_cloud_error, R.string.dialog_graphics_not_found_message, R.raw.error_sound);
        }

        @Override
        public void onNetworkError() {
            // Appends a fixed contact string to the connection-error text before showing it.
            show(R.string.dialog_cloud_error, activity.getString(R.string.dialog_connection_error_message) + "support@vendor.example.", R.raw.error_sound);
        }

        @Override
        public void onMissingCredentials() {
            show(R.string.dialog_cloud_error, R.string.dialog_need_activation_message, R.raw.error_sound);
        }

        /**
         * The progress steps show nothing; only the final success and the failure callbacks reach
         * the user.
         */
        @Override
        public void onStart() {
        }

        @Override
        public void onPrepare() {
        }

        @Override
        public void onExtracting() {
        }

        @Override
        public void onExtracted() {
        }

        @Override
        public void onFontsReady() {
        }

        @Override
        public void onOptimizing() {
        }

        @Override
        public void onFinish() {
            show(R.string.dialog_graphics_optimized_success_title, R.string.dialog_graphics_optimized_success_message, R.raw.info_sound);
        }

        @Override
        public void onFileNotFound() {
            show(R.string.dialog_saving_error_title, R.string.dialog_graphics_not_found_message, R.raw.error_sound);
        }

        @Override
        public void onError() {
            show(R.string.dialog_saving_error_title, R.string.dialog_extraction_error_message, R.raw.error_sound);
        }

        @Override
        public void onOptimizeError() {
            show(R.string.dialog_graphics_optimized_error_title, R.string.dialog_graphics_optimized_error_message, R.raw.error_sound);
        }
    }
}
