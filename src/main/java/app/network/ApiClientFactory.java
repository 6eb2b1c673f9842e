/*
 * Builds Retrofit LicenseService clients whose HTTPS connections trust only the CA certificate
 * read from the raw resource cne, and caches one client per host string. defaultService and
 * serviceForRegion resolve a host string resource and pass it to serviceForHost, which creates a
 * client only on first use. Each new client reads the certificate again, once for the socket
 * factory and once for the trust manager passed next to it.
 */
package app.network;

import com.calvirix.toolbox.utils.StringUtils;

import eco.app.libropia.v2.LibropiaApplication;
import eco.app.libropia.v2.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClientFactory {
    
    /**
     * Keyed by the exact host string, so different spellings of one host get separate clients.
     */
    private static Map<String, LicenseService> serviceCache = new HashMap<>(2);
    
    private static Retrofit createService(String baseUrl)
    {
        // Both arguments are built from the same single-certificate keystore, so OkHttp checks
        // chains against the same anchor the socket factory uses. Element 0 is cast to
        // X509TrustManager.
        OkHttpClient httpClient = new OkHttpClient.Builder().sslSocketFactory(sslSocketFactory(), (X509TrustManager) trustManagers()[0]).build();
               
        // Responses are turned into model objects by Gson, and every request is sent through the
        // pinned client.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
    
    public static LicenseService defaultService()
    {
        return ApiClientFactory.serviceForHost(StringUtils.getString(R.string.url_service_host_cne));
    }
    
    /**
     * Only codes 1, 4, 5 and 6 map to a host; any other code returns null. For example, code 4
     * reads url_service_host_jh. Code 1 reads the same resource as defaultService, so the two
     * share one cached client.
     */
    public static LicenseService serviceForRegion(int regionCode)
    {
        if (regionCode == 1)
        {
            return ApiClientFactory.serviceForHost(StringUtils.getString(R.string.url_service_host_cne));
        }
        else if (regionCode == 4)
        {
            return ApiClientFactory.serviceForHost(StringUtils.getString(R.string.url_service_host_jh));
        }
        else if (regionCode == 5)
        {
            return ApiClientFactory.serviceForHost(StringUtils.getString(R.string.url_service_host_bp));
        }
        else if (regionCode == 6)
        {
            return ApiClientFactory.serviceForHost(StringUtils.getString(R.string.url_service_host_gd));
        }
        
        return null;
    }
    
    public static LicenseService serviceForHost(String host)
    {
        // A repeat call with the same host returns the cached instance without reading the
        // certificate again.
        if (serviceCache.containsKey(host))
        {
            return serviceCache.get(host);
        }
        
        LicenseService service = createService(host).create(LicenseService.class);
        serviceCache.put(host, service);
        
        return service;
    }
    
    /**
     * Builds a TLS context with no client key managers and the default random source. Any
     * exception is printed and turns into a null result.
     */
    public static SSLSocketFactory sslSocketFactory() 
    {
    	        TrustManager[] trustManagers;
    	        SSLContext sslContext;

    	        try 
    	        {
    	            sslContext = SSLContext.getInstance("TLS");
    	            trustManagers = ApiClientFactory.trustManagers();
    	            
    	            sslContext.init(null, trustManagers, null);
    	            return sslContext.getSocketFactory();
    	        }
    	        catch (Exception e)
    	        {
    	            e.printStackTrace();
    	        }
    	        
    	        return null;
    	    }
    
    	    public static TrustManager[] trustManagers() 
    	    {
    	        try 
    	        {
    	            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

    	            // The stream is closed in the finally block whether or not parsing succeeds.
    	            InputStream caInput = LibropiaApplication.getAppContext().getResources().openRawResource(R.raw.cne);
    	            Certificate ca = null;
    	            
    	            try 
    	            {
    	                ca = certificateFactory.generateCertificate(caInput);
    	                // Writes the certificate subject to standard output.
    	                System.out.println("ca=" + ((X509Certificate)ca).getSubjectDN());
    	            } 
    	            catch (CertificateException e) 
    	            {
    	                e.printStackTrace();
    	            } 
    	            finally 
    	            {
    	                caInput.close();
    	            }

    	            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    	            // Loading with null arguments creates an empty keystore that holds only the
    	            // entry added below.
    	            keyStore.load(null, null);
    	            
    	            // When parsing failed, ca stays null and the method returns null instead of a
    	            // trust manager array.
    	            if (ca == null) return null;
    	            
    	            keyStore.setCertificateEntry("ca", ca);

    	            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    	            trustManagerFactory.init(keyStore);
    	            
    	            return trustManagerFactory.getTrustManagers();
    	        }
    	        catch (Exception e) 
    	        {
    	            // Any failure, including I/O or keystore errors, also returns null.
    	            return null;
    	        }
    	    }
}
