/*
 * Reacts to a finished order hide or show. On success it notifies observers of the orders URI, so
 * cursors watching that table reload, and shows a success toast; on failure it only shows a
 * failure toast. fragment must be set before either call.
 */
package com.pelbetix.orders;

import android.widget.Toast;

import com.pelbetix.R;
import com.pelbetix.database.DatabaseHelper;
import com.pelbetix.services.BackgroundCommand;
import com.pelbetix.services.DatabaseCommand;

class ToggleOrderCallback implements DatabaseCommand.Callback {
    OrdersFragment fragment;

    @Override
    public void onCommandExecuted(Void result) {
        fragment.getActivity().getContentResolver().notifyChange(DatabaseHelper.getNotificationUri("orders"), null);
        Toast.makeText(fragment.getActivity(), R.string.orders_context_menu_toggle_success, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCommandFailed(BackgroundCommand.Failure failure) {
        Toast.makeText(fragment.getActivity(), R.string.orders_context_menu_toggle_fail, Toast.LENGTH_SHORT).show();
    }
}
