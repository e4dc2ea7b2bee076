// Stand-in for ActiveAndroid (com.activeandroid): a small working replacement on the Android
// framework's SQLite, written for the calls this app makes.
package com.activeandroid;

import com.activeandroid.query.Select;

import java.util.List;

/**
 * A row of the table of its class (see {@link TableInfo}). Subclasses need a no-argument
 * constructor, which is used to load rows.
 */
public abstract class Model {

    /** The row id (column {@code Id}); null until saved or loaded. */
    private Long rowId;

    public Model() {
    }

    public final Long getId() {
        return rowId;
    }

    final void setId(Long id) {
        rowId = id;
    }

    /**
     * Inserts the row, or updates it by id if it has one (inserting it again if that row is gone),
     * and returns its id. A UNIQUE ... ON CONFLICT REPLACE column makes an insert replace the row
     * holding the same value; the id returned is then the new row's.
     */
    public Long save() {
        TableInfo table = TableInfo.of(getClass());
        // An id whose row is gone is inserted again here; ActiveAndroid's save only updates.
        if (rowId == null || table.update(this) == 0) {
            rowId = table.insert(this);
        }
        return rowId;
    }

    /** Deletes the row with this id, if any; the model keeps its id. */
    public void delete() {
        if (rowId != null) {
            TableInfo table = TableInfo.of(getClass());
            TableInfo.executeUpdateDelete("DELETE FROM " + TableInfo.quote(table.getName()) + " WHERE Id = ?",
                    new Object[] {rowId});
        }
    }

    /** The rows of {@code type} whose column {@code foreignKey} holds this row's id. */
    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(foreignKey + " = ?", rowId).execute();
    }
}
