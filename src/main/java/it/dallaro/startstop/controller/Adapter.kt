/*
 * Feeds a list view with one row per task, filling each row from the Task at that position and
 * from the date, hour, pressed and started lists read at the same index. getView inflates the
 * single_task layout when no row is offered for reuse, and otherwise rewrites the recycled row in
 * place. Both paths set the texts, then style the go label from the started and pressed flags,
 * using the shared AdapterService for checks across the whole list. The empty-list image's
 * visibility is set only once, at construction.
 */
package it.dallaro.startstop.controller

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import it.dallaro.startstop.R
import it.dallaro.startstop.model.Task
import it.dallaro.startstop.service.AdapterService

/**
 * Class Adapter which manages the task items shown in a list
 */
class Adapter(context: Context,
              private var taskArray: List<Task>,
              private var datesArray: ArrayList<String>?,
              private var hoursArray: ArrayList<String>?,
              noTask: ImageView,
              private var pressedArray: List<Int>?,
              private var isTaskStartedArray: List<Int>?) : BaseAdapter() {
    companion object {

        /**
         * Shared by every Adapter instance; each construction replaces it, so all adapters use
         * the latest service.
         */
        private lateinit var adapterService: AdapterService

    }

    // Kept per adapter, so that no static field holds on to the Activity it was built with.
    private val inflater: LayoutInflater

    /**
     * Constructor Function: it will initialize LayoutInflater, create an istance of AdapterService and set not_task_image invisible according to taskArray's size.
     */
    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        adapterService = AdapterService()
        // Hidden first so that only an empty task list shows the image; with three tasks it stays
        // INVISIBLE.
        noTask.visibility = View.INVISIBLE
        if (taskArray.isEmpty()) {
            noTask.visibility = View.VISIBLE
        }
    }

    /**
     * The row count comes from taskArray alone, so the date, hour and flag lists must hold at
     * least as many entries, or get(position) throws in getView.
     */
    override fun getCount(): Int {
        return taskArray.size
    }

    //Returns a single task element
    override
    fun getItem(position: Int): Any {
        return taskArray[position]
    }

    /**
     * The id is the position itself, so a row's id changes whenever tasks before it are added or
     * removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    //layout for one task
    override fun getView(position: Int,
                         convertView: View?,
                         parent: ViewGroup): View {
        // Starts as the row offered for reuse and is replaced by a fresh inflation when there is
        // none, so it is non-null by the time it is returned.
        var vi = convertView

        //inflater the single_task template
        if (convertView == null) {
            vi = inflater.inflate(R.layout.single_task, null)

            //define all the elements of single_task
            val event = vi.findViewById<TextView>(R.id.activity)
            val date = vi.findViewById<TextView>(R.id.date)
            val hour = vi.findViewById<TextView>(R.id.hour)
            val pavilion = vi.findViewById<TextView>(R.id.pavillion_number)
            val lane = vi.findViewById<TextView>(R.id.lane_number)
            val parking = vi.findViewById<TextView>(R.id.parking_number)
            val goTextView = vi.findViewById<TextView>(R.id.text_view_go)

            //fill the elements
            event.text = taskArray[position].event ?: ""
            // A null dates or hours list leaves the field blank instead of failing.
            date.text = datesArray?.get(position) ?: ""
            hour.text = hoursArray?.get(position) ?: ""
            pavilion.text = taskArray[position].pavilion ?: ""
            lane.text = taskArray[position].lane ?: ""
            parking.text = taskArray[position].parking ?: ""

            //update the go button according to the task state
            if (isTaskStartedArray?.get(position) != 1) {
                goTextView.text = vi.context.getString(R.string.go)
                goTextView.setBackgroundResource(R.drawable.not_selected_task)
                // Both checks run in order, so the second can override the first: when some task
                // has started but arePressed returns false, the label ends black on
                // not_selected_task rather than disabled.
                if (adapterService.areTaskStarted(isTaskStartedArray, taskArray)) {
                    goTextView.setTextColor(vi.context.getColor(R.color.colorDisabled))
                    goTextView.setBackgroundResource(R.drawable.disabled_task)
                }
                if (!adapterService.arePressed(pressedArray, taskArray)) {
                    goTextView.setTextColor(vi.context.getColor(android.R.color.black))
                    goTextView.setBackgroundResource(R.drawable.not_selected_task)
                }
            } else {
                // Started rows show running_task only when the pressed flag is 1; a 0 or a null
                // pressedArray shows not_running_task.
                if (pressedArray?.get(position) == 1) {
                    goTextView.text = vi.context.getString(R.string.running_task)
                } else {
                    goTextView.text = vi.context.getString(R.string.not_running_task)
                }
                event.setTextColor(vi.context.getColor(R.color.enabledText))
                date.setTextColor(vi.context.getColor(R.color.enabledText))
                hour.setTextColor(vi.context.getColor(R.color.enabledText))
                goTextView.setTextColor(vi.context.getColor(android.R.color.white))
                goTextView.setBackgroundResource(R.drawable.selected_task)
            }

        } else {

            // A recycled row may still carry the texts and styling of the task it showed before,
            // so its texts are rewritten and its styles set again where the flags call for it.
            val event = vi!!.findViewById<TextView>(R.id.activity)
            val date = vi.findViewById<TextView>(R.id.date)
            val hour = vi.findViewById<TextView>(R.id.hour)
            val pavilion = vi.findViewById<TextView>(R.id.pavillion_number)
            val lane = vi.findViewById<TextView>(R.id.lane_number)
            val parking = vi.findViewById<TextView>(R.id.parking_number)
            val goTextView = vi.findViewById<TextView>(R.id.text_view_go)


            event.text = taskArray[position].event ?: ""
            date.text = datesArray?.get(position) ?: ""
            hour.text = hoursArray?.get(position) ?: ""
            pavilion.text = taskArray[position].pavilion ?: ""
            lane.text = taskArray[position].lane ?: ""
            parking.text = taskArray[position].parking ?: ""

            //update the go button according to the task state
            if (isTaskStartedArray?.get(position) == 1) {
                if (pressedArray?.get(position) == 1) {
                    goTextView.text = vi.context.getString(R.string.running_task)
                } else {
                    goTextView.text = vi.context.getString(R.string.not_running_task)
                }
                event.setTextColor(vi.context.getColor(R.color.enabledText))
                date.setTextColor(vi.context.getColor(R.color.enabledText))
                hour.setTextColor(vi.context.getColor(R.color.enabledText))
                goTextView.setTextColor(vi.context.getColor(android.R.color.white))
                goTextView.setBackgroundResource(R.drawable.selected_task)

            } else {
                goTextView.text = vi.context.getString(R.string.go)
                if (adapterService.areTaskStarted(isTaskStartedArray, taskArray)) {
                    // Unlike the fresh-row path, this resets the three texts to black, undoing the
                    // enabledText colour that a row last used for a started task would still
                    // carry.
                    event.setTextColor(vi.context.getColor(android.R.color.black))
                    date.setTextColor(vi.context.getColor(android.R.color.black))
                    hour.setTextColor(vi.context.getColor(android.R.color.black))
                    goTextView.setTextColor(vi.context.getColor(R.color.colorDisabled))
                    goTextView.setBackgroundResource(R.drawable.disabled_task)
                }
                if (!adapterService.arePressed(pressedArray, taskArray)) {
                    goTextView.setTextColor(vi.context.getColor(android.R.color.black))
                    goTextView.setBackgroundResource(R.drawable.not_selected_task)
                }

            }

        }
        // Non-null on both paths: either the newly inflated row or the non-null convertView.
        return vi!!
    }



}
