/*
 * Wraps a platform AutofillId, available from API 26, behind a compat type that is created only
 * through wrap. The id is kept in an Object field and cast back in getAutofillId, so the field's
 * declared type does not name the platform class.
 */
package autofill;

import android.os.Build;
import android.view.autofill.AutofillId;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/**
 *Helper for accessing features in android.view.autofill.AutofillId.
 */
public class AutofillIdCompat {
    private final Object wrappedId;

    @RequiresApi(Build.VERSION_CODES.O)
    private AutofillIdCompat(@NonNull AutofillId autofillId) {
        wrappedId = autofillId;
    }

    /**
     *Wraps a platform AutofillId.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @NonNull
    public static AutofillIdCompat wrap(@NonNull AutofillId autofillId) {
        return new AutofillIdCompat(autofillId);
    }

    /**
     *Returns underlying platform AutofillId.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @NonNull
    public AutofillId getAutofillId() {
        return (AutofillId) wrappedId;
    }
}
