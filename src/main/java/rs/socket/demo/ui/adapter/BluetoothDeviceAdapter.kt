/*
 * Shows a list of Bluetooth devices in a RecyclerView, one row per device with its name and
 * hardware address. onCreateViewHolder inflates a row and gives each ViewHolder the click
 * callback, and onBindViewHolder fills that row from the list entry at its position. A tap reports
 * only the row's adapter position to the callback, not the device itself.
 */
package rs.socket.demo.ui.adapter

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import rs.socket.demo.R

/**
 * BluetoothDeviceAdapter class is responsible for showing the Bluetooth devices in a RecyclerView.
 *
 * @param itemList List of Bluetooth devices.
 * @param onItemClicked Function that handles events for the RecyclerView items.
 */
class BluetoothDeviceAdapter(
    private val itemList: List<BluetoothDevice>,
    private val onItemClicked: (Int) -> Unit
) : RecyclerView.Adapter<BluetoothDeviceAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflator = LayoutInflater.from(parent.context)
        // Passing parent with attachToRoot false gives the row its layout params while leaving
        // RecyclerView to attach it.
        val view: View = inflator.inflate(R.layout.bluetooth_item, parent, false)
        return ViewHolder(view, onItemClicked)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemList[position]
        holder.nameView.text = item.name
        holder.macView.text = item.address
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    class ViewHolder(view: View, private val onItemClicked: (Int) -> Unit) :
        RecyclerView.ViewHolder(view), View.OnClickListener {
        val nameView: TextView = view.findViewById(R.id.name_bt_title)
        val macView: TextView = view.findViewById(R.id.mac_bt_title)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // adapterPosition is RecyclerView.NO_POSITION (-1) when the holder is no longer bound,
            // and that value is passed to the callback unchanged.
            onItemClicked.invoke(adapterPosition)
        }
    }
}
