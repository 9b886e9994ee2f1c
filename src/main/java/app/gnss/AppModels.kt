package app.gnss

import de.eltarix.lib.mvvm.model.MasterModel

/** Gets the [AppModel] of this application. */
fun getAppModel() : AppModel = MasterModel.SingletonMM.getMasterModel() as AppModel
