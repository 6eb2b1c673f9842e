/*
 * Checks GsonConverterFactory in both directions with no annotations. A License becomes a UTF-8
 * JSON request body with its fields in declaration order, and a JSON response body is parsed back
 * into a License. The Retrofit instance exists only because the converter methods take one; no
 * request is made.
 */
package retrofit2.converter.gson;

import static org.junit.Assert.assertEquals;

import java.lang.annotation.Annotation;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.junit.Test;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class GsonConverterFactoryTest {

	static class License {
		String fileUrl;
		int count;
	}

	@Test
	public void writesJsonBodiesAndReadsJsonResponses() throws Exception {
		GsonConverterFactory factory = GsonConverterFactory.create();
		Retrofit retrofit = new Retrofit.Builder().baseUrl("http://127.0.0.1/").addConverterFactory(factory).build();
		Annotation[] none = new Annotation[0];

		License license = new License();
		license.fileUrl = "http://127.0.0.1/b.epub";
		license.count = 2;
		@SuppressWarnings("unchecked")
		Converter<License, RequestBody> out = (Converter<License, RequestBody>) factory.requestBodyConverter(License.class, none, none, retrofit);
		RequestBody body = out.convert(license);
		Buffer buffer = new Buffer();
		body.writeTo(buffer);
		assertEquals("application/json; charset=UTF-8", body.contentType().toString());
		assertEquals("{\"fileUrl\":\"http://127.0.0.1/b.epub\",\"count\":2}", buffer.readUtf8());

		Converter<ResponseBody, ?> in = factory.responseBodyConverter(License.class, none, retrofit);
		License read = (License) in.convert(ResponseBody.create(MediaType.get("application/json"), "{\"fileUrl\":\"x\",\"count\":5}"));
		assertEquals("x", read.fileUrl);
		assertEquals(5, read.count);
	}
}
