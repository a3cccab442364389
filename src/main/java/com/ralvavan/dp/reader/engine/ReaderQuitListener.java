/*
 * Callbacks the quit actions use to ask the host to close the current reader, all readers, or only
 * the nested ones.
 */
package com.ralvavan.dp.reader.engine;

/**
 * Told by the quit actions which readers to close: the current one, all of them, or the nested
 * ones opened above the first.
 */
public interface ReaderQuitListener {

    void onQuitCurrentReaderRequest();

    void onQuitAllReadersRequest();

    void onQuitNestedReadersRequest();
}
