import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data files into src/main/resources (run from the project root:
 * java tools/ResourceMaker.java). Art is blank: every image is a plain one-colour indexed PNG,
 * and every sound is a silent MIDI file.
 *
 * Files, in the formats their readers take:
 * - StartupScreen: /br0, /l, /lang, /text__en.txt, /text__pt.txt, /snd, and unnamed/lp__xx,
 *   unnamed/title__xx (read with a name relative to the package).
 * - DataStore: unnamed/d.x (catalogue) and unnamed/r.x (images, short grids, string tables).
 */
public class ResourceMaker
{
	static final Path OUT = Path.of("src/main/resources");

	public static void main(String[] args) throws IOException
	{
		Files.createDirectories(OUT.resolve("unnamed"));

		// Brand splash, drawn centred on white
		write("br0", sized(png(160, 120, 0x1F4E79)));

		// Loading images: two 2-frame arrow sheets, the 13-cell digit strip, the title overlay
		ByteArrayOutputStream l = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(l);
		d.writeByte(4);
		byte[][] loading = { png(24, 12, 0xCC0000), png(24, 12, 0xCC0000), png(13 * 8, 12, 0xFFCC00), png(120, 16, 0x2E8B57) };
		for (byte[] image : loading)
		{
			d.writeByte(0);
			d.writeShort(image.length);
			d.write(image);
		}
		write("l", l.toByteArray());

		// Languages, then the portal entry naming the app property that holds the link
		ByteArrayOutputStream lang = new ByteArrayOutputStream();
		d = new DataOutputStream(lang);
		d.writeShort(2);
		d.writeUTF("en");
		d.writeUTF("pt");
		d.writeUTF("portalURL");
		d.writeUTF("jad:Portal-URL");
		write("lang", lang.toByteArray());

		write("text__en.txt", texts(EN_TEXTS, EN_TABLE));
		write("text__pt.txt", texts(PT_TEXTS, PT_TABLE));

		write("unnamed/lp__en", sized(png(200, 20, 0x1F4E79)));
		write("unnamed/lp__pt", sized(png(200, 20, 0x2E8B57)));
		write("unnamed/title__en", sized(png(200, 24, 0xE07020)));
		write("unnamed/title__pt", sized(png(200, 24, 0xE07020)));

		// Sounds 1 to 8
		ByteArrayOutputStream snd = new ByteArrayOutputStream();
		d = new DataOutputStream(snd);
		d.writeByte(8);
		for (int i = 1; i <= 8; i++)
		{
			byte[] midi = silentMidi();
			d.writeUTF("audio/midi");
			d.writeInt(midi.length);
			d.write(midi);
		}
		write("snd", snd.toByteArray());

		writePack();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Texts: the text list, then the 18 table rows. DataStore.getStrings(n) reads row n + 1.

	static final String[] EN_TEXTS =
	{
		"i", "ii", "iii",		// 0-2: replaced by StartupScreen
		" m",					// 3: time-trial score unit
		"english",				// 4: options language row; also added under a first-rank result
		"sound",				// 5-7: options sound rows
		"on",
		"off",
		"ok",					// 8
		"options",				// 9: options title
		"more games",			// 10: link entry of the main menu
		"more games are waiting on our site.|ok opens it and closes the game.",	// 11: link page
	};

	static final String[][] EN_TABLE =
	{
		{},																	// 0
		{ "play", "records", "options", "help", "about", "exit" },				// 1: main menu
		{
			"hurdles:|press fire as the marker lights to jump each hurdle. a press before go is a false start.",
			"balance:|left and right keep the marker near the centre. fire cashes in the gauge.",
			"race:|press fire in rhythm with the marks. in the time trial, big jumps add time.",
			"dive:|take off in the window, press fire as the needle passes the best zone, then keep the balance.",
		},																	// 2: help pages
		{ "summer games, version", "|four summer events for your phone." },	// 3: about (version goes between)
		{ "a new record!", "great result!", "good result.", "you made the table." },	// 4: results, normal
		{ "retry", "quit" },												// 5: retry/quit menu
		{ "ana", "bruno", "carla", "david", "eva", "filipe", "gil", "you" },	// 6: record holders (7 = the player)
		{ "ok", "back", "menu" },											// 7: soft keys
		{ "hurdles", "balance", "race", "dive" },							// 8: event names
		{ "classic", "expert" },											// 9: records list
		{ "perfect!", "false start!", "loading" },							// 10: captions
		{},																	// 11
		{ "a new record!", "excellent!", "well done.", "you made the table." },	// 12: results, variant
		{}, {},																// 13-14
		{ "yes, exit" },													// 15: exit list
		{ "summer games", "exit the game?" },								// 16: menu and exit titles
		{},																	// 17
	};

	static final String[] PT_TEXTS =
	{
		"i", "ii", "iii",
		" m",
		"português",
		"som",
		"ligado",
		"desligado",
		"ok",
		"opções",
		"mais jogos",
		"mais jogos esperam por si no nosso site.|ok abre-o e fecha o jogo.",
	};

	static final String[][] PT_TABLE =
	{
		{},
		{ "jogar", "recordes", "opções", "ajuda", "sobre", "sair" },
		{
			"barreiras:|prima fogo quando o sinal acende para saltar cada barreira. premir antes da partida é falsa partida.",
			"equilíbrio:|esquerda e direita mantêm o marcador no centro. fogo converte a barra em pontos.",
			"corrida:|prima fogo ao ritmo das marcas. no contra-relógio, os grandes saltos dão tempo.",
			"salto:|salte dentro da zona, prima fogo quando a agulha passa a melhor zona e mantenha o equilíbrio.",
		},
		{ "jogos de verão, versão", "|quatro provas de verão para o seu telemóvel." },
		{ "novo recorde!", "grande resultado!", "bom resultado.", "entrou na tabela." },
		{ "repetir", "sair" },
		{ "ana", "bruno", "carla", "david", "eva", "filipe", "gil", "você" },
		{ "ok", "voltar", "menu" },
		{ "barreiras", "equilíbrio", "corrida", "salto" },
		{ "clássico", "perito" },
		{ "perfeito!", "falsa partida!", "a carregar" },
		{},
		{ "novo recorde!", "excelente!", "muito bem.", "entrou na tabela." },
		{}, {},
		{ "sim, sair" },
		{ "jogos de verão", "sair do jogo?" },
		{},
	};

	static byte[] texts(String[] list, String[][] table) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		writeStrings(out, list);
		if (table.length != 18)
			throw new IllegalStateException("the text table needs 18 rows");
		for (String[] row : table)
			writeStrings(out, row);
		return bytes.toByteArray();
	}

	static void writeStrings(DataOutputStream out, String[] strings) throws IOException
	{
		out.writeShort(strings.length);
		for (String s : strings)
			out.writeUTF(s);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Sprite pack

	/** Offsets of a part from the point it is drawn at. */
	static final int TL = 0, C = 1, B = 2, BL = 3, T = 4;

	/** A group: one plain image in its colour, and spans of parts {w, h, dx, dy}. */
	static final class Group
	{
		final int colour;
		final List<List<int[]>> spans = new ArrayList<>();

		Group(int colour)
		{
			this.colour = colour;
		}

		/** A span of n equal frames. */
		Group span(int n, int w, int h, int anchor)
		{
			List<int[]> parts = new ArrayList<>();
			for (int i = 0; i < n; i++)
				parts.add(part(w, h, anchor));
			spans.add(parts);
			return this;
		}

		/** A span of the given parts. */
		Group parts(int[]... parts)
		{
			spans.add(List.of(parts));
			return this;
		}

		/** n spans of n2 equal frames. */
		Group spans(int n, int n2, int w, int h, int anchor)
		{
			for (int i = 0; i < n; i++)
				span(n2, w, h, anchor);
			return this;
		}
	}

	static int[] part(int w, int h, int anchor)
	{
		switch (anchor)
		{
			case C: return new int[] { w, h, -w / 2, -h / 2 };
			case B: return new int[] { w, h, -w / 2, -h };
			case BL: return new int[] { w, h, 0, -h };
			case T: return new int[] { w, h, -w / 2, 0 };
			default: return new int[] { w, h, 0, 0 };
		}
	}

	static int[] at(int w, int h, int dx, int dy)
	{
		return new int[] { w, h, dx, dy };
	}

	static final int GROUPS = 45;

	static Group[] groups()
	{
		Group[] g = new Group[GROUPS];

		// Hurdles (LevelScreen): player, drawn feet down at its position
		g[0] = new Group(0x8B4513)
			.span(1, 20, 40, B)			// 0
			.span(1, 20, 40, B)			// 1 intro pose
			.span(8, 20, 40, B)			// 2 run cycle (>= 6; right edge 10 <= 40)
			.span(4, 20, 40, B)			// 3 bonus start
			.span(8, 20, 40, B)			// 4 bonus run
			.span(6, 20, 40, B)			// 5 stumble
			.spans(5, 10, 20, 40, B)	// 6-10 jumps (1..100 frames)
			.span(6, 20, 40, B)			// 11 ran into the hurdle (as 5)
			.span(8, 20, 40, B);		// 12 fall (>= 5)
		// Ground, drawn at the screen bottom
		g[1] = new Group(0xC2B280)
			.parts(part(80, 40, BL), part(70, 40, BL))	// 0 start piece; frame 1 gives the start line
			.span(1, 32, 40, BL)						// 1 ground tile (tileWidth, groundHeight)
			.span(1, 40, 40, BL);						// 2 finish piece
		// Hurdles, drawn at the screen bottom, standing on the lane
		g[2] = new Group(0xF5F5F5)
			.parts(at(8, 30, 0, -38))												// 0 standing
			.parts(at(12, 26, 0, -34), at(16, 20, 0, -28), at(20, 14, 0, -22), at(20, 10, 0, -18));	// 1 falling
		// Scenery
		g[3] = new Group(0x4682B4)
			.span(1, 240, 24, TL)		// 0 sky band
			.span(1, 120, 30, BL)		// 1 far layer, on the ground line
			.span(1, 120, 20, BL)		// 2 first near piece (bgScrollLimit)
			.parts(at(30, 10, 0, 30))	// 3 clouds, below the sky band
			.span(1, 12, 24, BL)		// 4 roadside prop (obstacleWidth)
			.span(7, 12, 12, C)			// 5 timing slots (>= 7; slotSpacing)
			.span(1, 4, 16, C);			// 6 distance marker

		// Balance (GameScreen)
		g[4] = new Group(0x556B2F)
			.span(1, 240, 40, TL)		// 0 backdrop band
			.span(1, 116, 8, C)			// 1 track (trackLength 100)
			.parts(part(12, 6, B), part(12, 100, T), part(12, 6, T))	// 2 gauge: top, travel, bottom
			.span(1, 10, 10, T)			// 3-6 gauge fill, one per band
			.span(1, 10, 10, T)
			.span(1, 10, 10, T)
			.span(1, 10, 10, T)
			.span(8, 6, 24, C)			// 7 marker
			.span(8, 16, 16, C);		// 8 faces
		g[5] = new Group(0xDAA520).spans(3, 6, 40, 60, B);	// award animations per band
		g[6] = athlete(0xB22222);
		g[7] = athlete(0xA52A2A);

		// Race (RunScreen): the runner, in the first colour the event recolours
		g[8] = new Group(0xFF0000)
			.span(2, 24, 48, B)			// 0 idle
			.span(2, 24, 48, B)			// 1 set
			.span(12, 24, 48, B)		// 2 run-up (>= 11)
			.span(12, 24, 48, B)		// 3 rhythm cycle (>= 9)
			.span(4, 24, 48, B)			// 4 hero jump (>= 3)
			.span(6, 24, 48, B)			// 5 run-out (>= 1)
			.span(2, 24, 48, B);		// 6 result pose

		// Box frame: 0-2 top row, 3-5 middle row, 6-8 bottom row (left, centre, right); light, as
		// text is drawn on it
		g[9] = box(0xF0E6C8, 6, 6, 6);

		// Dive (GameScreen2): the diver and the balance poses, in the colours the event recolours
		g[10] = new Group(0x2AAFF3)
			.span(4, 24, 40, B)			// 0 intro
			.span(6, 24, 40, B)			// 1 run
			.span(4, 24, 40, B)			// 2 take-off (> 0)
			.span(24, 24, 40, B)		// 3 fall, one frame per dial position (= 24)
			.spans(10, 6, 24, 40, B)	// 4-13 landings
			.span(4, 24, 40, B)			// 14 launch
			.span(4, 24, 40, B);		// 15 fall while the needle runs (>= 4)
		g[11] = new Group(0x119BE2).span(3, 24, 40, B);
		g[12] = new Group(0x0082C5).span(3, 24, 40, B);

		g[14] = new Group(0xFFD700)
			.span(10, 8, 8, C)			// 0 combo flash length
			.span(6, 120, 40, C);		// 1 bonus / fanfare overlay

		// Menu (Command)
		g[17] = new Group(0x3366CC)
			.spans(4, 2, 32, 32, C)		// 0-3 carousel icons (bannerHeight 32)
			.spans(4, 6, 160, 120, B)	// 4-7 event animations at the bottom centre (topMargin 120)
			.parts(part(12, 16, C), part(12, 16, C), part(12, 8, C), part(12, 8, C), part(12, 12, C), part(12, 12, C))	// 8 markers, arrows, corners
			.spans(4, 4, 40, 40, B)		// 9-12 overlay A (equal lengths)
			.spans(4, 3, 40, 40, B)		// 13-16 overlay B (equal lengths)
			.span(1, 16, 16, C)			// 17
			.span(2, 12, 12, C)			// 18 lock overlay
			.span(1, 16, 16, C)			// 19
			.span(1, 16, 16, C)			// 20
			.span(4, 20, 20, TL);		// 21 records row icons (rowHeight 20)
		// Menu panel frame: header 24 high (the title sits in it), footer 12 high
		g[19] = box(0xDDEEFF, 8, 24, 12);
		g[24] = new Group(0x87CEEB).span(1, 40, 40, TL);			// menu backdrop tile

		g[22] = new Group(0x6B8E23)
			.span(1, 48, 30, BL)		// 0 near tile (tile step)
			.span(4, 48, 30, BL);		// 1 tile variants

		// Dive scene
		g[23] = new Group(0x8FBC8F)
			.parts(at(10, 20, 0, 0), at(32, 20, 0, 0), at(12, 20, 0, 0), at(30, 20, 0, 0))	// 0 start platform, take-off window
			.parts(at(20, 20, 0, 0), at(160, 20, 0, 0), at(20, 20, 0, 0))	// 1 floor (floorWidth 200)
			.span(1, 60, 40, TL)		// 2 cliff row
			.span(1, 60, 20, TL)		// 3 top strip
			.span(1, 6, 16, TL)			// 4 pole segment
			.parts(at(20, 32, 0, 0), at(20, 32, 0, 0), at(20, 40, 0, 0))	// 5 wall tile, end piece
			.span(1, 60, 16, TL)		// 6 shore
			.span(1, 60, 8, TL)			// 7 water row (<= 31)
			.span(2, 60, 240, TL)		// 8 seabed (landingY is its middle: the balance on the bar lasts until then)
			.span(1, 30, 20, TL)		// 9 decoration
			.span(10, 64, 64, C)		// 10 dial (>= 10 frames, dialWidth 64)
			.span(6, 8, 8, C)			// 11 needle
			.parts(part(100, 8, C), part(4, 8, C), part(4, 8, C))	// 12 balance bar, caps
			.span(1, 8, 12, C)			// 13 slider knob
			.span(6, 12, 20, B)			// 14 flags
			.span(2, 60, 8, TL)			// 15 seabed overlay
			.parts(part(100, 6, C), part(4, 6, C), part(4, 6, C));	// 16 dial-phase bar, caps

		// Canvas HUD: clock plate (top right), score banner plate, false-start sign
		g[13] = new Group(0xFFFACD).parts(at(70, 22, -70, 0));
		g[15] = new Group(0xFFF8DC).span(1, 120, 28, C);
		g[32] = new Group(0xFFE4E1).span(1, 140, 40, C);
		// Sequence box padding, and the plate behind the typed sequence
		g[28] = new Group(0x708090).span(1, 8, 8, TL).parts(at(100, 26, -20, -16));
		// Start-signal actor (>= 6 frames) and its second layer, in the colour the canvas recolours
		g[29] = new Group(0xE03020).span(6, 100, 30, C);
		g[16] = new Group(0xE03020).span(6, 110, 36, C);
		g[31] = new Group(0xFF8C00).span(8, 100, 100, C);	// award animations
		g[34] = new Group(0x4B0082).span(1, 200, 200, C);	// award backdrops
		g[35] = new Group(0x483D8B).span(1, 200, 200, C);
		g[36] = new Group(0x6A5ACD).span(1, 200, 200, C);
		g[37] = new Group(0x191970).span(1, 200, 200, C);

		// Race scene
		g[43] = new Group(0xA0522D)
			.span(2, 240, 80, BL)		// 0 start scenery (sceneW, sceneH)
			.span(2, 120, 80, BL)		// 1 repeating layer (segmentLen)
			.span(2, 120, 80, BL)		// 2 goal scenery (trackEnd)
			.parts(part(120, 30, BL), part(120, 30, BL))	// 3 far parallax
			.span(1, 12, 30, BL)		// 4 prop
			.parts(at(10, 10, 0, 0), at(10, 10, 0, 0), at(14, 6, 0, 0))	// 5 power gauge column, base
			.span(1, 10, 10, TL)		// 6 power fill
			.span(6, 12, 12, C)			// 7 marks and companion (tileW 12)
			.span(1, 10, 10, TL)		// 8 speed fill
			.parts(at(10, 10, 0, 0), at(10, 10, 0, 0), at(14, 6, 0, 0))	// 9 speed gauge column, base
			.span(2, 120, 80, BL)		// 10 layer from sceneW
			.span(1, 4, 24, C);			// 11 distance marker (trackHeight 24)

		// Every other group: generous plain spans
		for (int i = 0; i < GROUPS; i++)
			if (g[i] == null)
				g[i] = new Group(colour(i)).spans(10, 6, 16, 16, C);
		return g;
	}

	static Group athlete(int colour)
	{
		// 0-3 lanes, 4 fall (>= 8), 5 after the outcome
		return new Group(colour).spans(4, 4, 40, 60, B).span(10, 40, 60, B).span(4, 40, 60, B);
	}

	static Group box(int colour, int side, int top, int bottom)
	{
		Group g = new Group(colour);
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 3; col++)
				g.span(1, side, row == 0 ? top : row == 1 ? side : bottom, TL);
		return g;
	}

	/** A colour of its own for group i: hues spread by the golden ratio. */
	static int colour(int i)
	{
		return java.awt.Color.HSBtoRGB((float) ((i * 0.618034) % 1.0), 0.6f, 0.75f) & 0xFFFFFF;
	}

	/**
	 * d.x: int, groups (alias pair, span starts), part ids, part starts, entries (region, x + 64,
	 * y + 64), regions (image, x, y, w, h), two empty byte tables, the counts of images, object
	 * grids, short grids and string tables, then one r.x offset per entry. r.x: int, then the
	 * entries at those offsets (offsets count from after the int). Counts and values use
	 * DataStore's 1-or-2-byte short.
	 */
	static void writePack() throws IOException
	{
		Group[] groups = groups();

		List<Integer> partIds = new ArrayList<>();
		List<int[]> entries = new ArrayList<>();
		List<int[]> regions = new ArrayList<>();
		List<byte[]> images = new ArrayList<>();
		int[][] spanStarts = new int[groups.length][];

		for (int gi = 0; gi < groups.length; gi++)
		{
			Group g = groups[gi];
			int image = images.size();
			int w = 1, h = 1;
			Map<String, Integer> regionIds = new LinkedHashMap<>();
			Map<String, Integer> partIndex = new LinkedHashMap<>();
			spanStarts[gi] = new int[g.spans.size()];

			for (int s = 0; s < g.spans.size(); s++)
			{
				spanStarts[gi][s] = partIds.size();
				for (int[] p : g.spans.get(s))
				{
					w = Math.max(w, p[0]);
					h = Math.max(h, p[1]);
					String size = p[0] + "x" + p[1];
					Integer region = regionIds.get(size);
					if (region == null)
					{
						region = regions.size();
						regionIds.put(size, region);
						regions.add(new int[] { image, 0, 0, p[0], p[1] });
					}
					String key = size + "@" + p[2] + "," + p[3];
					Integer id = partIndex.get(key);
					if (id == null)
					{
						// One entry per part, so part i starts at entry i
						id = entries.size();
						partIndex.put(key, id);
						entries.add(new int[] { region, p[2] + 64, p[3] + 64 });
					}
					partIds.add(id);
				}
			}
			images.add(png(w, h, g.colour));
		}

		// r.x
		ByteArrayOutputStream rx = new ByteArrayOutputStream();
		DataOutputStream r = new DataOutputStream(rx);
		r.writeInt(0);
		List<Integer> offsets = new ArrayList<>();
		for (byte[] image : images)
		{
			offsets.add(r.size() - 4);
			r.writeInt(image.length);
			r.write(image);
		}
		short[][][] grids = shortGrids();
		for (short[][] grid : grids)
		{
			offsets.add(r.size() - 4);
			vs(r, grid.length);
			vs(r, grid[0].length);
			for (short[] row : grid)
				for (short v : row)
					vs(r, v);
		}
		// String tables: Command flags tables 0-15 for loading; their strings come from the text
		// files, so these are empty
		int stringTables = 16;
		for (int i = 0; i < stringTables; i++)
		{
			offsets.add(r.size() - 4);
			vs(r, 0);
		}

		// d.x
		ByteArrayOutputStream dx = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(dx);
		d.writeInt(0);
		vs(d, groups.length);
		for (int[] starts : spanStarts)
		{
			vs(d, 0);
			vs(d, 0);
			vs(d, starts.length);
			for (int s : starts)
				vs(d, s);
		}
		vs(d, partIds.size());
		for (int id : partIds)
			vs(d, id);
		vs(d, entries.size());
		for (int i = 1; i < entries.size(); i++)
			vs(d, i);
		vs(d, entries.size());
		for (int[] e : entries)
			for (int v : e)
				vs(d, v);
		vs(d, regions.size());
		for (int[] region : regions)
			for (int v : region)
				vs(d, v);
		vs(d, 0);
		vs(d, 0);
		vs(d, images.size());
		vs(d, 0);
		vs(d, grids.length);
		vs(d, stringTables);
		for (int offset : offsets)
			d.writeInt(offset);

		write("unnamed/d.x", dx.toByteArray());
		write("unnamed/r.x", rx.toByteArray());
	}

	/**
	 * 0 sine and 1 cosine times 10000 over the 24 dial positions, 2 the symbols typed on keys
	 * 1, 3, 7 and 9, 3 the points per dial zone (worst zone first, position 0 last).
	 */
	static short[][][] shortGrids()
	{
		short[] sine = new short[24];
		short[] cosine = new short[24];
		for (int i = 0; i < 24; i++)
		{
			sine[i] = (short) Math.round(Math.sin(2 * Math.PI * i / 24) * 10000);
			cosine[i] = (short) Math.round(Math.cos(2 * Math.PI * i / 24) * 10000);
		}
		return new short[][][]
		{
			{ sine },
			{ cosine },
			{ { 1, 3, 7, 9 } },
			{ { 10, 20, 30, 40, 50 } },
		};
	}

	/** DataStore.readShort's form: 0..127 in one byte, else two bytes (0x80 marks a positive). */
	static void vs(DataOutputStream out, int v) throws IOException
	{
		if (v >= 0 && v < 128)
			out.writeByte(v);
		else if (v >= 128 && v < 0x4000)
		{
			out.writeByte(0x80 | (v >> 8));
			out.writeByte(v & 0xFF);
		}
		else if (v < 0 && v >= -0x4000)
		{
			out.writeByte((v >> 8) & 0xFF);
			out.writeByte(v & 0xFF);
		}
		else
			throw new IllegalArgumentException("out of range: " + v);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Images and sounds

	/** A plain w x h PNG in one colour: indexed (colour type 3) with a one-entry PLTE chunk. */
	static byte[] png(int w, int h, int rgb) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });

		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(ihdr);
		header.writeInt(w);
		header.writeInt(h);
		header.write(new byte[] { 8, 3, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());

		chunk(out, "PLTE", new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });

		// Each row: filter 0, then w palette indices, all 0
		byte[] raw = new byte[(w + 1) * h];
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished())
			z.write(buffer, 0, deflater.deflate(buffer));
		deflater.end();
		chunk(out, "IDAT", z.toByteArray());

		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	static void chunk(DataOutputStream out, String type, byte[] data) throws IOException
	{
		byte[] t = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/** A short big-endian size, then the bytes: how StartupScreen reads single images. */
	static byte[] sized(byte[] data) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(data.length);
		out.write(data);
		return bytes.toByteArray();
	}

	/** A silent standard MIDI file: one track holding only its end. */
	static byte[] silentMidi()
	{
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
				'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 };
	}

	static void write(String name, byte[] data) throws IOException
	{
		Files.write(OUT.resolve(name), data);
	}
}
