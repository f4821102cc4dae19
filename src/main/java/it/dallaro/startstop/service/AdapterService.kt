/*
 * Scans per-task flag lists, where 1 means set, to tell whether any task is pressed or started.
 */
package it.dallaro.startstop.service

import it.dallaro.startstop.model.Task

class AdapterService {

    public fun arePressed(pressedArray: List<Int>?, taskList: List<Task>): Boolean {
        var pressedFound = false
        if (taskList.isNotEmpty()) {
            for (i: Int in taskList.indices) {
                // Indexes by taskList, so a shorter pressedArray throws; a null list or an empty
                // taskList gives false.
                if (pressedArray != null && pressedArray[i] == 1) {
                    pressedFound = true
                    break
                }
            }
        }
        return pressedFound
    }

    public fun areTaskStarted(isTaskStartedArray: List<Int>?, taskList: List<Task>): Boolean {
        var isTaskStartedFound = false
        if (taskList.isNotEmpty()) {
            for (j: Int in taskList.indices) {
                // No break, so the scan runs on after a match; [0,1,0] still gives true.
                if (isTaskStartedArray != null && isTaskStartedArray[j] == 1) {
                    isTaskStartedFound = true
                }
            }
        }
        return isTaskStartedFound
    }

}
