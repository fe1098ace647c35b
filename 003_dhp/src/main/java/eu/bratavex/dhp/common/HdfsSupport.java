package eu.bratavex.dhp.common;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

public class HdfsSupport {
	private HdfsSupport() {}

	/**
	 * True when the path exists or, for a glob such as dir/part-*, when a file matches it.
	 */
	public static boolean exists(String pathOrGlob, Configuration conf) {
		try {
			Path path = new Path(pathOrGlob);
			FileStatus[] found = path.getFileSystem(conf).globStatus(path);
			return found != null && found.length > 0;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
