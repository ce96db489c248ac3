/*
 * Lists nearby and bonded Bluetooth devices and lets the user pair, unpair and pick which device
 * accepted by IngenicoHelper.isIngenicoDevice is the active companion. onActivityCreated fills the
 * shared bluetoothDevices list with bonded devices and starts discovery, and the receiver
 * registered in onViewCreated then adds found devices, follows the adapter turning on or off, and
 * refreshes rows on name or bond changes. Taps and long taps pick a device by list position in
 * that same list and act only after a yes/no dialog. Pairing and unpairing go through reflection,
 * and the active companion address is stored through IngenicoHelper. DevicesAdapter draws every
 * row straight from the shared list.
 */
package com.pelbetix.settings;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import com.pelbetix.R;
import com.pelbetix.lib.ingenico.IngenicoHelper;
import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.function.Consumer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class BluetoothFragment extends ListFragment {
    /**
     * Stays empty until onActivityCreated, and stays empty for good when the device reports no
     * default adapter; the STATE_ON branch of the receiver calls get() on it.
     */
    private Optional<BluetoothAdapter> bluetoothAdapter = Optional.empty();
    /**
     * Written by onActivityCreated and the receiver and read by the click handlers and
     * DevicesAdapter; list positions are indexes into it, so a tap on row 2 acts on
     * bluetoothDevices.get(2) only while every change is followed by setListAdapter or
     * notifyDataSetChanged.
     */
    private final List<BluetoothDevice> bluetoothDevices = Collections.synchronizedList(new ArrayList<BluetoothDevice>());
    /**
     * Built in onActivityCreated; the same instance is attached again with setListAdapter each
     * time the list content is replaced, and the dialogs and receiver call notifyDataSetChanged on
     * it.
     */
    private DevicesAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        assert view != null;
        view.setBackgroundResource(android.R.color.white);
        // The same dimension is used on all four sides.
        int padding = getResources().getDimensionPixelSize(R.dimen.larger_padding);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created before the branches below so the first setListAdapter call and every later
        // dialog and receiver callback use this instance.
        adapter = new DevicesAdapter();
        setEmptyText(getResources().getText(R.string.settings_bluetooth_no_devices));
        // getDefaultAdapter returns null on hardware without Bluetooth; wrapping it lets ifPresent
        // skip all setup and the check after this block show the not-available text instead.
        bluetoothAdapter = Optional.ofNullable(BluetoothAdapter.getDefaultAdapter());
        bluetoothAdapter.ifPresent(new Consumer<BluetoothAdapter>() {
            @Override
            public void accept(BluetoothAdapter bluetoothAdapter) {
                // When Bluetooth is off, the user is asked to enable it. The bonded devices are
                // then listed and discovery starts from the STATE_ON broadcast.
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(enableBtIntent);
                } else {
                    Set<BluetoothDevice> alreadyBondedDevices = bluetoothAdapter.getBondedDevices();
                    // With no bonded devices no list adapter is attached here, so the empty text
                    // stays on screen until an ACTION_FOUND broadcast attaches one.
                    if (!alreadyBondedDevices.isEmpty()) {
                        bluetoothDevices.clear();
                        bluetoothDevices.addAll(alreadyBondedDevices);
                        setListAdapter(adapter);
                    }
                    // Found devices arrive later as ACTION_FOUND broadcasts handled by the
                    // receiver.
                    bluetoothAdapter.startDiscovery();
                }

                // Long clicks are wired whenever an adapter exists, even when Bluetooth is still
                // off.
                getListView().setLongClickable(true);
                getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        boolean result = true;
                        final BluetoothDevice device = bluetoothDevices.get(position);

                        // An unbonded device whose address is still stored as the active companion
                        // can only be deactivated: yes stores an empty address and redraws so the
                        // row drops its active label.
                        if (IngenicoHelper.isIngenicoDevice(device)
                                && device.getBondState() == BluetoothDevice.BOND_NONE
                                && device.getAddress().equals(IngenicoHelper.activatedCompanionAddress(getActivity()))) {

                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.settings_bluetooth_deactivate_ingenico_device_question)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            IngenicoHelper.activateCompanionByBluetoothAddress(getActivity(), "");
                                            adapter.notifyDataSetChanged();
                                        }
                                    })
                                    .setNegativeButton(R.string.no, null)
                                    .show();

                        } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            // Captured when the long press happens; it picks the dialog title and
                            // whether the stored companion is cleared after unbonding.
                            final boolean wasActive = IngenicoHelper.isIngenicoDevice(device)
                                    && device.getAddress().equals(IngenicoHelper.activatedCompanionAddress(getActivity()));

                            new AlertDialog.Builder(getActivity())
                                    .setTitle(wasActive ?
                                                    R.string.settings_bluetooth_deactivate_ingenico_device_question
                                                    : R.string.settings_bluetooth_unpair_device_question)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // removeBond is found by reflection at run time; if
                                                // the lookup or the call fails the error is only
                                                // logged.
                                                Method removeBond = device.getClass().getMethod("removeBond");
                                                removeBond.invoke(device);
                                            } catch (NoSuchMethodException
                                                    | IllegalAccessException
                                                    | InvocationTargetException e) {
                                                Log.wtf("BluetoothFragment", e.getMessage());
                                            }
                                            // Runs whether or not removeBond succeeded; the row
                                            // text is updated later by the bond-state broadcast,
                                            // not here.
                                            if (wasActive) {
                                                IngenicoHelper.activateCompanionByBluetoothAddress(getActivity(), "");
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.no, null)
                                    .show();
                        } else {
                            // Reached for devices still bonding and for unbonded devices that are
                            // not the active companion, so the long press is reported as
                            // unhandled.
                            result = false;
                        }
                        return result;
                    }
                });
            }
        });

        if (!bluetoothAdapter.isPresent()) {
            setEmptyText(getResources().getText(R.string.settings_bluetooth_not_available));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each action added here has to be handled, or ignored, in the receiver's switch below.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroyView() {
        // Every registration must be matched by exactly one unregistration, because unregistering
        // an unknown receiver throws. The view is made again, and the receiver registered again,
        // when a detached tab comes back.
        getActivity().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        final BluetoothDevice device = bluetoothDevices.get(position);

        // For an unbonded device, yes starts createBond by reflection; once bonding ends, the
        // receiver's bond-state branch makes a matching device the active companion without
        // further input.
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(IngenicoHelper.isIngenicoDevice(device) ?
                                    R.string.settings_bluetooth_activate_ingenico_device_question
                                    :R.string.settings_bluetooth_pair_device_question)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Method createBond = device.getClass().getMethod("createBond");
                                createBond.invoke(device);
                            } catch (NoSuchMethodException
                                    | IllegalAccessException
                                    | InvocationTargetException
                                    | NoClassDefFoundError e) {
                                Log.wtf("BluetoothFragment", e.getMessage());
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else if (device.getBondState() == BluetoothDevice.BOND_BONDED
                && IngenicoHelper.isIngenicoDevice(device)
                && !device.getAddress().equals(IngenicoHelper.activatedCompanionAddress(getActivity()))) {
            // A bonded matching device that is not active yet is activated by storing its address,
            // and the redraw moves the active label to its row; taps on other bonded devices do
            // nothing.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.settings_bluetooth_activate_ingenico_device_question)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            IngenicoHelper.activateCompanionByBluetoothAddress(getActivity(), device.getAddress());
                            adapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts without an action are ignored rather than reaching the switch.
            if (action == null) return;
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing state extra defaults to STATE_OFF, so it is handled like Bluetooth
                    // being switched off.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    switch (state) {
                        // Replaces the not-enabled text shown while Bluetooth was off.
                        case BluetoothAdapter.STATE_TURNING_ON:
                            setEmptyText(getResources().getText(R.string.settings_bluetooth_no_devices));
                            break;
                        case BluetoothAdapter.STATE_ON:
                            // Devices bonded earlier are listed as when the screen opens with
                            // Bluetooth on.
                            bluetoothDevices.clear();
                            bluetoothDevices.addAll(bluetoothAdapter.get().getBondedDevices());
                            setListAdapter(adapter);
                            bluetoothAdapter.get().startDiscovery();
                            setEmptyText(getResources().getText(R.string.settings_bluetooth_no_devices));
                            break;
                        case BluetoothAdapter.STATE_OFF:
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            // Both off states empty the list and attach the adapter again, so the
                            // list redraws empty under the not-enabled text.
                            setEmptyText(getResources().getText(R.string.settings_bluetooth_not_enabled));
                            bluetoothDevices.clear();
                            setListAdapter(adapter);
                            break;
                    }
                    break;
                case BluetoothDevice.ACTION_NAME_CHANGED:
                    adapter.notifyDataSetChanged();
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The same device may be reported more than once during discovery; contains
                    // uses BluetoothDevice.equals, which compares addresses, so a second report
                    // for one address adds no second row.
                    if (!bluetoothDevices.contains(found)) {
                        bluetoothDevices.add(found);
                        // Attaching the adapter here also covers the case where onActivityCreated
                        // attached none because nothing was bonded.
                        setListAdapter(adapter);
                    }
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A matching device that reaches BOND_BONDED is stored as the active
                    // companion; every bond change, matching or not, then redraws all rows so
                    // their paired text is current.
                    if (IngenicoHelper.isIngenicoDevice(device) && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        IngenicoHelper.activateCompanionByBluetoothAddress(getActivity(), device.getAddress());
                    }
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    };

    /**
     * Reads bluetoothDevices live on each call, so its count and rows always reflect the list's
     * current contents.
     */
    private class DevicesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return bluetoothDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return bluetoothDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the address string's hashCode, so a device keeps the same id wherever it
            // sits in the list.
            return bluetoothDevices.get(position).getAddress().hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Recycled views are cast to TwoLineListItem, which holds because buildNewView is the
            // only place rows are created, always from simple_list_item_2.
            if (convertView == null) {
                view = buildNewView(position, parent);
            } else {
                view = convertView(position, convertView);
            }
            return view;
        }

        private View buildNewView(int position, ViewGroup parent) {
            TwoLineListItem view = (TwoLineListItem) LayoutInflater.from(getActivity())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);

            setText(view, position);
            return view;
        }

        private View convertView(int position, View convertView) {
            TwoLineListItem view = (TwoLineListItem) convertView;
            setText(view, position);
            return convertView;
        }

        private void setText(TwoLineListItem view, int position) {
            BluetoothDevice device = bluetoothDevices.get(position);

            // Device names can change after a row is drawn; the receiver's ACTION_NAME_CHANGED
            // branch redraws rows to pick them up.
            view.getText1().setText(device.getName());
            view.getText2().setText(getText2(device));
        }

        private CharSequence getText2(BluetoothDevice device) {
            CharSequence bondedText = getBondedText(device);

            // A matching device gets three parts, for example address, paired text, then the
            // active or plain device label chosen by comparing its address with the stored
            // companion; any other device gets only address and paired text.
            return IngenicoHelper.isIngenicoDevice(device) ?
                    String.format("%s, %s, %s",
                            device.getAddress(),
                            bondedText, getResources().getText(
                            device.getAddress().equals(IngenicoHelper.activatedCompanionAddress(getActivity())) ?
                                    R.string.settings_bluetooth_ingenico_device_active : R.string.settings_bluetooth_ingenico_device))
                    : String.format("%s, %s",
                    device.getAddress(),
                    bondedText);
        }

        private CharSequence getBondedText(BluetoothDevice device) {
            CharSequence text;
            // Bond states other than bonded or bonding fall to the not-paired text.
            switch (device.getBondState()) {
                case BluetoothDevice.BOND_BONDED:
                    text = getResources().getText(R.string.settings_bluetooth_paired);
                    break;
                case BluetoothDevice.BOND_BONDING:
                    text = getResources().getText(R.string.settings_bluetooth_pairing);
                    break;
                case BluetoothDevice.BOND_NONE:
                default:
                    text = getResources().getText(R.string.settings_bluetooth_not_paired);
                    break;
            }
            return text;
        }
    }
}
