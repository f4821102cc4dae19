package it.dallaro.startstop.model

class Data(  //Questo è l'oggetto che contiene
    taskId: Int = -1, //il valore di taskId e
    list: ArrayList<ListModel>? = null // la lista di ListModel (del tipo ArrayList<ListModel>)
) {
    private var taskId: Int = taskId
    private var list: ArrayList<ListModel>? = list

    fun setTaskId(taskId: Int) {
        this.taskId = taskId
    }

    /**
     * Declared nullable, but the stored taskId is never null; -1 when unset.
     */
    fun getTaskId(): Int? {
        return taskId
    }

    fun setList(list: ArrayList<ListModel>?) {
        this.list = list
    }
}
