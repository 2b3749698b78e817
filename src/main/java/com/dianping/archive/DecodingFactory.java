package com.dianping.archive;

/**
 * Builds a model object of type T from a decoded DPObject (used as
 * {@code dpObject.decodeToObject(Location.DECODER)}).
 */
public interface DecodingFactory<T> {

    /**
     * @param obj the record to read, never null
     * @throws ArchiveException when obj lacks what the model needs
     */
    T createInstance(DPObject obj) throws ArchiveException;
}
