package retrofit2.converter.gson;

import retrofit2.internal.EverythingIsNonNull;

// Carries the package-wide annotation.
@EverythingIsNonNull
interface d_2 {}
