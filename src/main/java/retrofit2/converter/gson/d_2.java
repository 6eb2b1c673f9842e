package retrofit2.converter.gson;

import O1.j_2;

// Carries the package-wide annotation.
@j_2
interface d_2 {}
