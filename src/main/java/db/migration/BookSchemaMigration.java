/*
 * Upgrades the Realm Book schema one step at a time up to version 4, and each step adds String
 * fields. A step runs only when oldVersion equals its number, and it then increments oldVersion so
 * the next step runs too. For example, a database at version 1 runs the steps for 1, 2 and 3 in
 * that order.
 */
package db.migration;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class BookSchemaMigration implements RealmMigration
{
	/**
	 * Equals the number of steps, since four steps take a database from 0 to 4.
	 */
	public static final long SCHEMA_VERSION = 4L;
	
	@Override
	public void migrate(DynamicRealm realm, long oldVersion, long newVersion)
	{
		RealmSchema schema = realm.getSchema();
		
		if(oldVersion == 0L)
		{
			// Book Table targetUrl added.
			schema.get("Book").addField("targetUrl", String.class);
			
			++oldVersion;
		}
		
		if(oldVersion == 1L)
		{
			// Book Table firstLicense added.
			schema.get("Book").addField("firstLicense", String.class);
			
			++oldVersion;
		}
		
		if(oldVersion == 2L)
		{
			// Book Table drmHost, appLink, returnUrl, extendUrl, downLoadUrl, comcodeDesc added.
			schema.get("Book")
					  .addField("drmHost", String.class)
					  .addField("appLink", String.class)
					  .addField("returnUrl", String.class)
					  .addField("extendUrl", String.class)
					  .addField("downLoadUrl", String.class)
					  .addField("comcodeDesc", String.class);
			
			++oldVersion;
		}
		
		// This is the last step, so it does not increment oldVersion. A step added after it would
		// need this block to increment first.
		if(oldVersion == 3L)
		{
			// Book Table contentReserveDate added.
			schema.get("Book")
					  .addField("contentReserveDate", String.class);
		}
	}
}
