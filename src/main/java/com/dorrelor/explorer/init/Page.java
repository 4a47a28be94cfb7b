/*
 * Holds one chosen ExplorerPage together with a data string, a ready flag and a home flag. It
 * builds the page's Fragment and saves or restores that state as a JSON object with the keys page,
 * data, ready and home. The getters treat the data and the ready flag as absent while no page is
 * set. setPage, create, read and write are synchronized on the instance, so a change of page never
 * interleaves with building or serializing it.
 */
package com.dorrelor.explorer.init;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.dorrelor.explorer.tools.ClassTools;
import com.dorrelor.explorer.tools.JsonTools;
import com.dorrelor.utility.interfaces.Creator;

import java.io.IOException;

public final class Page {
	private ExplorerPage page;
	private String pageData;
	private boolean isReady;
	private boolean isHome;

	/**
	 * Starts with no page, so isReady is false and create returns null until setPage or read
	 * supplies one.
	 */
	public Page() {}

	public Page(final ExplorerPage page, final String pageData, final boolean isReady) {
		this.page = page;
		this.pageData = pageData;
		this.isReady = isReady;
	}

	public Page(final ExplorerPage page, final String pageData, final boolean isReady, final boolean isHome) {
		this.page = page;
		this.pageData = pageData;
		this.isReady = isReady;
		this.isHome = isHome;
	}

	public ExplorerPage getPage() {
		return this.page;
	}

	public String getPageData() {
		// Stored data is hidden while no page is set.
		return this.page != null ? this.pageData : null;
	}

	public boolean isReady() {
		return this.page != null && this.isReady;
	}

	/**
	 * Passing a null page clears the data and the ready flag together; the home flag is kept in
	 * either case.
	 */
	public synchronized void setPage(final ExplorerPage page, final String pageData, final boolean isReady) {
		if (page != null) {
			this.page = page;
			this.pageData = pageData;
			this.isReady = isReady;
		} else {
			this.page = null;
			this.pageData = null;
			this.isReady = false;
		}
	}

	public boolean isHome() {
		return this.isHome;
	}

	public void setHome(final boolean isHome) {
		this.isHome = isHome;
	}

	/**
	 * Returns null when the page is not ready or has no Creator, as the category constants do;
	 * otherwise any failure of the creator propagates.
	 */
	public synchronized Fragment create(final Context context) throws Exception {
		if (!isReady())
			return null;

		final Creator<Fragment, Context> creator = this.page.getCreator();

		if (creator == null)
			return null;

		// The stored data string is forwarded to the creator alongside the context.
		return Creator.create(creator, context, this.pageData);
	}

	/**
	 * All four fields are reset first, so a key missing from the JSON leaves its default value
	 * rather than the previous one.
	 */
	public synchronized void read(final JsonReader reader) throws IOException {
		this.page = null;
		this.pageData = null;
		this.isReady = false;
		this.isHome = false;

		// Holds the most recent key, which decides how the following value is read.
		String name = null;
		reader.beginObject();
		while (reader.hasNext()) {
			JsonToken token = reader.peek();
			if (token == JsonToken.NAME) {
				name = reader.nextName();
				continue;
			}

			if (name == null) {
				reader.skipValue();
				continue;
			}

			// A known key whose value has the wrong JSON type, such as "ready": "yes", falls
			// through to skipValue and keeps its default.
			if (token == JsonToken.STRING && "page".equals(name)) {
				this.page = ClassTools.getEnumByName(ExplorerPage.class, JsonTools.readString(reader, null));
			} else if (token == JsonToken.STRING && "data".equals(name)) {
				this.pageData = JsonTools.readString(reader, null);
			} else if (token == JsonToken.BOOLEAN && "ready".equals(name)) {
				this.isReady = JsonTools.readBool(reader, false);
			} else if (token == JsonToken.BOOLEAN && "home".equals(name)) {
				this.isHome = JsonTools.readBool(reader, false);
			} else {
				// Unknown keys are skipped, together with any nested values.
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * With no page set this writes an empty object, which read turns back into an empty Page.
	 */
	public synchronized void write(final JsonWriter writer) throws IOException {
		writer.beginObject();
		if (this.page != null) {
			// The page key is written only when a name can be derived from the enum constant.
			String pageName = ClassTools.getNameFromEnum(this.page);
			if (pageName != null) {
				writer.name("page");
				JsonTools.writeString(writer, pageName);
			}

			if (this.pageData != null) {
				writer.name("data");
				JsonTools.writeString(writer, this.pageData);
			}

			// The ready key is always present when a page is set; home is written only when true,
			// and read defaults it to false when it is absent.
			writer.name("ready");
			JsonTools.writeBool(writer, this.isReady);

			if (this.isHome) {
				writer.name("home");
				JsonTools.writeBool(writer, this.isHome);
			}
		}
		writer.endObject();
	}
}
