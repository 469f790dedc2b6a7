/*
 * Shared UI helpers reached through one lazily created instance: a message dialog inflated from a
 * layout, indefinite snackbars with an action, a deferred swipe-refresh toggle and a network
 * presence check. The methods keep no state of their own, so they can be called in any order.
 */
package pl.nortenex.polishairpollution.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import pl.nortenex.polishairpollution.R;

public class DialogHelper {
    private static DialogHelper instance;

    private DialogHelper() {

    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static DialogHelper getInstance() {
        if (instance == null) {
            instance = new DialogHelper();
        }
        return instance;
    }

    /**
     * Shared by the public snackbar methods; duration is a Snackbar length constant, and the
     * listener runs when the action text named by actionId is tapped.
     */
    private void showSnackbar(View v, int messageId, int actionId, int duration, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(v, messageId, duration);
        snackbar.setAction(actionId, listener);
        snackbar.show();
    }

    public void showDialog(Context context, int messageId) {
        // The layout is inflated with no parent because AlertDialog attaches it through setView.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_fragment, null);
        ((TextView) view.findViewById(R.id.dialogText)).setText(messageId);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setView(view);
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void showSnackbarAction(View v, int messageId, int actionId, View.OnClickListener listener) {
        showSnackbar(v, messageId, actionId, Snackbar.LENGTH_INDEFINITE, listener);
    }

    public void showRetrySnackbar(View v, int messageId, View.OnClickListener listener) {
        showSnackbar(v, messageId, R.string.retry, Snackbar.LENGTH_INDEFINITE, listener);
    }

    /**
     * Does nothing for a null layout. The refreshing change is posted to the layout's message
     * queue, so it runs after the current pass, while setActivated(false) below runs at once.
     */
    public void setRefreshing(final boolean refreshing, SwipeRefreshLayout swipeLayout) {
        if (swipeLayout == null) return;
        swipeLayout.post(new Runnable() {
                             @Override
                             public void run() {
                                 swipeLayout.setRefreshing(refreshing);
                             }
                         }
        );
        swipeLayout.setActivated(false);
    }

    public boolean isNetworkAvailable(Context context) {
        // Returns false for a null context; otherwise true whenever ConnectivityManager reports an
        // active network, since only the presence of that info is tested.
        if (context == null) return false;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }
}
