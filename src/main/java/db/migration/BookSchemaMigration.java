package db.migration;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class BookSchemaMigration implements RealmMigration
{
	public static final long SCHEMA_VERSION = 4L;
	
	@Override
	public void migrate(DynamicRealm realm, long oldVersion, long newVersion)
	{
		RealmSchema schema = realm.getSchema();
		
		if(oldVersion == 0L)
		{
			// Book Table targetUrl added.
			schema.h("Book").c("targetUrl", String.class);
			
			++oldVersion;
		}
		
		if(oldVersion == 1L)
		{
			// Book Table firstLicense added.
			schema.h("Book").c("firstLicense", String.class);
			
			++oldVersion;
		}
		
		if(oldVersion == 2L)
		{
			// Book Table drmHost, appLink, returnUrl, extendUrl, downLoadUrl, comcodeDesc added.
			schema.h("Book")
					  .c("drmHost", String.class)
					  .c("appLink", String.class)
					  .c("returnUrl", String.class)
					  .c("extendUrl", String.class)
					  .c("downLoadUrl", String.class)
					  .c("comcodeDesc", String.class);
			
			++oldVersion;
		}
		
		if(oldVersion == 3L)
		{
			// Book Table contentReserveDate added.
			schema.h("Book")
					  .c("contentReserveDate", String.class);
		}
	}
}
