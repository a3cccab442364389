/*
 * Replaces the hash integrity check: it passes whenever a document path is present and shows a
 * fatal error otherwise.
 */
package com.ralvavan.dp.reader;

public final class ReaderPrivateActivity extends ReaderActivity
{
    @Override
    public void checkIntegrety()
    {
        // Pas de vérification de hash : seul le chemin du document est requis
        if(_extraDocumentPath != null)
            onHashChecked(true);
        else
            showFatalErrorDialog(getString(R.string.afdpreader_fatal_error_missing_path));
    }
}
