package androidx.databinding;

/**
 * Stand-in for the mapper that the data-binding compiler generates in the app: the mapper
 * DataBindingUtil uses, made of the app's mapper and the mappers it depends on.
 */
class DataBinderMapperImpl extends MergedDataBinderMapper {
	DataBinderMapperImpl() {
		addMapper(new de.eltarix.ppmcommander.DataBinderMapperImpl());
	}
}
