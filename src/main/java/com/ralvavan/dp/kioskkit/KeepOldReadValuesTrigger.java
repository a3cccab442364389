/*
 * The statement runs once for each updated row, sets READ and READ_DATE from the OLD row on the
 * row with the new id, and so overrides whatever read values the update itself wrote.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.model.Issue;

/**
 * While it exists, an update of a cached issue keeps the read flag and the read date the row had,
 * so a refresh from the server does not reset the reading progress.
 */
class KeepOldReadValuesTrigger extends Trigger {

    KeepOldReadValuesTrigger() {
        super("keep_old_read_values");
    }

    @Override
    public String getTriggerCreate() {
        return "CREATE TRIGGER " + getName() + " AFTER UPDATE ON " + Issue.TABLE_NAME + " FOR EACH ROW BEGIN UPDATE "
                + Issue.TABLE_NAME + " SET " + Issue.READ + " = OLD." + Issue.READ + ", " + Issue.READ_DATE + " = OLD."
                + Issue.READ_DATE + " WHERE " + Issue.ID + " = NEW." + Issue.ID + "; END";
    }
}
