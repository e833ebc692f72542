package com.calterex.ota;

import android.os.Environment;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PsKeyDatabaseParser
{
	/**
	 * Resolved once when the class is initialised, from the external storage root.
	 */
	public static final String DEFAULT_PATH = Environment.getExternalStorageDirectory().getPath() + "/csr/cskey_db.xml";

	public List<FirmwareSegment> parse(final InputStream $inStream, final int $nBuildId) throws IOException, XmlPullParserException
	{
		try
		{
			final XmlPullParser $imput = Xml.newPullParser();
			$imput.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the encoding from the document.
			$imput.setInput($inStream, null);
			$imput.nextTag();
			return parseBuild($imput, $nBuildId);
		}
		finally
		{
			// The stream is always closed, even when parsing throws, so the caller must not reuse
			// it.
			$inStream.close();
		}
	}

	private List<FirmwareSegment> parseBuild(final XmlPullParser $parser, final int $nBuildId) throws IOException, XmlPullParserException
	{
		final List<FirmwareSegment> $array = new ArrayList<FirmwareSegment>();

		$parser.require(XmlPullParser.START_TAG, null, "PSKEY_DATABASE");
		while ($parser.next() != XmlPullParser.END_TAG)
		{
			if ($parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			if ($parser.getName().equals("PSKEYS"))
			{
				// Only the first attribute is checked, so a BUILD_ID in any other position is
				// ignored. Such PSKEYS elements, and those without attributes, are skipped.
				final String $attrName = $parser.getAttributeCount() > 0 ? $parser.getAttributeName(0) : "";
				if ($attrName.equalsIgnoreCase("BUILD_ID"))
				{
					int $buildId;
					final String $attrValue = $parser.getAttributeValue(0);
					// A non-numeric build id throws NumberFormatException from parse.
					$buildId = Integer.parseInt($attrValue);
					if ($nBuildId == $buildId)
					{
						final List<FirmwareSegment> $pskeys = parsePskeys($parser);
						if ($pskeys.size() > 0)
						{
							$array.addAll($pskeys);
						}
					}
					else
					{
						skipElement($parser);
					}
				}
				else
				{
					skipElement($parser);
				}
			}

			else
			{
				skipElement($parser);
			}
		}
		return $array;
	}

	// Parses the contents of an entry.
	private List<FirmwareSegment> parsePskeys(final XmlPullParser $parser) throws IOException, XmlPullParserException
	{

		final List<FirmwareSegment> $array = new ArrayList<FirmwareSegment>();

		$parser.require(XmlPullParser.START_TAG, null, "PSKEYS");
		while ($parser.next() != XmlPullParser.END_TAG)
		{
			if ($parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}

			if ($parser.getName().equals("PSKEY"))
			{
				final int $attrCount = $parser.getAttributeCount();
				// Entries with fewer than four attributes are skipped without being added. Missing
				// named attributes stay null or -1.
				if ($attrCount >= 4)
				{
					String $name = null;
					int $id = -1;
					int $offset = -1;
					int $length = -1;
					String $attrName;
					String $attrValue;
					for (int $index = 0; $index < $attrCount; $index++)
					{
						$attrName = $parser.getAttributeName($index);

						if ($attrName.equalsIgnoreCase("NAME"))
						{
							$attrValue = $parser.getAttributeValue($index);
							$name = $attrValue;
						}
						else if ($attrName.equalsIgnoreCase("ID"))
						{
							$attrValue = $parser.getAttributeValue($index);
							$id = Integer.parseInt($attrValue);
						}
						else if ($attrName.equalsIgnoreCase("OFFSET"))
						{
							$attrValue = $parser.getAttributeValue($index);
							$offset = Integer.parseInt($attrValue);
						}
						else if ($attrName.equalsIgnoreCase("LENGTH"))
						{
							$attrValue = $parser.getAttributeValue($index);
							$length = Integer.parseInt($attrValue);
						}
					}
					$array.add(new FirmwareSegment($name, $id, $offset, $length));
					// Consumes the rest of the PSKEY element, so the outer loop resumes after its
					// end tag.
					skipElement($parser);
				}
				else
				{
					skipElement($parser);
				}
			}
			else
			{
				skipElement($parser);
			}
		}
		return $array;
	}

	// Skips tags the parser isn't interested in. Uses depth to handle nested tags. i.e.,
			 //                 if the next tag after a START_TAG isn't a matching END_TAG, it keeps going until it
			 //				 finds the matching END_TAG (as indicated by the value of "depth" being 0).
	private void skipElement(final XmlPullParser $parser) throws IOException, XmlPullParserException
	{
		if ($parser.getEventType() != XmlPullParser.START_TAG)
		{
			throw new IllegalStateException();
		}

		// Starts at depth 1 for the current start tag and returns once its matching end tag has
		// been consumed.
		int $depth = 1;

		while ($depth != 0)
		{
			switch ($parser.next())
			{
				case XmlPullParser.END_TAG:
					$depth--;
					break;
				case XmlPullParser.START_TAG:
					$depth++;
					break;
			}
		}
	}
}
