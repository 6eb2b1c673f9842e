// Stand-in for the OneStore in-app purchase plugin's request modes (its library is not served).
package com.skplanet.dodo;

public enum e_2
{
	BACKGROUND_ONLY
}
