package app.gnss

import de.eltarix.lib.mvvm.model.MasterModel

object AppModels {
    /** Gets the [AppModel] of this application. */
    @JvmStatic
    fun getAppModel() : AppModel = MasterModel.SingletonMM.getMasterModel() as AppModel
}
