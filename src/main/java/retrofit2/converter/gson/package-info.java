// Carries the package-wide annotation.
@EverythingIsNonNull
package retrofit2.converter.gson;

import retrofit2.internal.EverythingIsNonNull;
