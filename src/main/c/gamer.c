/*
 * libGamer: the native side of com.beldano.gamer.Game (rules, game tree, FEN, PGN, notation).
 *
 * Cells are 0x88 bytes (rank * 16 + file, a1 = 0); pieces are PieceCodec codes (white 1..6 =
 * P N B R Q K, black + 16). Every game node holds the position after its move; node ids are the
 * notation ids and the counters at once (root 0; after a load the main line is 0..N, then the
 * variations; added moves take the next free id).
 *
 * Annotations (addAntDataType) are typed texts per node. In PGN: type 0 is a plain {comment},
 * type 2 a NAG ($1..$6 read and shown as ! ? !! ?? !? ?!), any other type {[%ant TYPE text]}.
 * The flash all-lines form is long algebraic movetext with (variations), preceded by
 * [FEN "..."] when the game starts elsewhere; loadFlashAllLines and loadPgn read both forms.
 *
 * HTML for the notation page (attributes in single quotes):
 *   formHTMLPgn:  <span class='level_0'>1. <span class='move' id='m1'>e4!</span>
 *                 <span class='com'>comment</span> <span class='eval'>+0.3</span>
 *                 <span class='level_1'>( 1. <span class='move' id='m3'>d4</span> ) </span>
 *                 1... <span class='move' id='m2'>e5</span> </span>
 *     every move is a span of class 'move' with id 'm' + its id, the number goToMove(id) and
 *     Notation.GoToPos(id) take; its glyph (type 2) is inside, its comments (type 0) and
 *     evaluations (types 4, 5) follow it, then its alternatives, each a span of class
 *     'level_N' (N = nesting depth) holding "( ... )".
 *   formHTMLPgnOfLastMove: {"id":5,"prev":4,"alt":0,"html":"..."} for the last added move:
 *     prev is the id of the move before it (0 = the start). alt = 0: the move continues prev's
 *     line and html (number and move span) goes at the end of that line. alt != 0: the move
 *     starts a new alternative to move alt and html is a whole level_N span, to go after alt's
 *     span and the comments and alternatives that already follow it.
 *   formHTMLGameAnnotation: the start comments, each <span class='long_com'>text</span>.
 *   formHTMLGameResult / formHTMLGameTermination: the Result ("" for *) / Termination tag text.
 * setNationalTable("P|N|B|R|Q|K|"): the piece letters in PieceCodec order, used in the HTML
 * forms only (PGN stays English).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define J(ret, name, ...) JNIEXPORT ret JNICALL Java_com_beldano_gamer_Game_##name(JNIEnv *env, jobject thiz, ##__VA_ARGS__)
#define GAME G *g = game(env, thiz)
#define COL(x) ((x) >> 4)
#define T(x) (((x) & 7) == 7 ? 4 : (x) & 7)
#define OFF(x) ((x) & 0x88)

typedef struct { unsigned char from, to, promo; } Mv;
typedef struct {
	unsigned char b[128], pc[32], at[32], cap[32]; /* board; piece slots and their cells; captured */
	int ncap, side, castle, ep, half, full;        /* castle bits: 1 K, 2 Q, 4 k, 8 q */
} Pos;
typedef struct Ant { int type; struct Ant *next; char text[]; } Ant;
typedef struct Node { struct Node *up, *kid, *sib; int id; Mv mv; char san[12]; Pos pos; Ant *ant; } Node;
typedef struct { char *k, *v; } Tag;
typedef struct { Node *root, *cur, *last, *stk[32]; int next, added, sp, ntag; Tag *tag; } G;
typedef struct { char *s; int n, cap, fl; } B;
enum { VARS = 1, COMS = 2, NUMS = 4, LAN = 8, HTML = 16 };

static const char *START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", PIECES[] = "PNBRQK";
static const char *GLYPH[] = { "!", "?", "!!", "??", "!?", "?!" };
static const int ND[8] = { 33, 31, 18, 14, -33, -31, -18, -14 }, KD[8] = { 1, -1, 16, -16, 17, 15, -17, -15 };
static char national[6][16] = { "P", "N", "B", "R", "Q", "K" };

/* ---- text buffer ---- */

static void bput(B *b, const char *s, int n) {
	if (n < 0) n = strlen(s);
	if (b->n + n + 1 > b->cap) b->s = realloc(b->s, b->cap = 2 * (b->n + n + 1));
	memcpy(b->s + b->n, s, n);
	b->s[b->n += n] = 0;
}

static void bprintf(B *b, const char *fmt, ...) {
	char t[256];
	va_list a;
	va_start(a, fmt);
	int n = vsnprintf(t, sizeof t, fmt, a);
	va_end(a);
	bput(b, t, n < (int) sizeof t ? n : (int) sizeof t - 1);
}

static void bhtml(B *b, const char *s) {
	for (; *s; s++) bput(b, *s == '<' ? "&lt;" : *s == '>' ? "&gt;" : *s == '&' ? "&amp;" : s, *s == '<' || *s == '>' || *s == '&' ? -1 : 1);
}

static jstring jstr(JNIEnv *env, B *b) {
	jstring r = (*env)->NewStringUTF(env, b->s ? b->s : "");
	free(b->s);
	return r;
}

/* ---- rules ---- */

static int attacked(const Pos *p, int sq, int by) {
	int i, x, d = by ? 1 : -1;
	if ((!OFF(sq + 15 * d) && p->b[sq + 15 * d] == (1 | by << 4)) || (!OFF(sq + 17 * d) && p->b[sq + 17 * d] == (1 | by << 4)))
		return 1;
	for (i = 0; i < 8; i++) {
		if ((!OFF(sq + ND[i]) && p->b[sq + ND[i]] == (2 | by << 4)) || (!OFF(sq + KD[i]) && p->b[sq + KD[i]] == (6 | by << 4)))
			return 1;
		for (x = sq + KD[i]; !OFF(x); x += KD[i])
			if (p->b[x]) {
				if (COL(p->b[x]) == by && (T(p->b[x]) == 5 || T(p->b[x]) == (i < 4 ? 4 : 3))) return 1;
				break;
			}
	}
	return 0;
}

static int incheck(const Pos *p, int side) {
	for (int i = 0; i < 32; i++)
		if (p->pc[i] == (6 | side << 4)) return attacked(p, p->at[i], side ^ 1);
	return 0;
}

static int addp(Mv *o, int n, int f, int t) {
	if ((t >> 4) % 7) o[n++] = (Mv) { f, t, 0 };
	else for (int pr = 5; pr > 1; pr--) o[n++] = (Mv) { f, t, pr };
	return n;
}

/* Pseudo-legal moves of the side to move (from < 0: every cell); pre: premoves, any pawn diagonal, no castling. */
static int gen(const Pos *p, int from, Mv *o, int pre) {
	int n = 0, s = p->side, f, t, i;
	for (f = from < 0 ? 0 : from; f < (from < 0 ? 128 : from + 1); f++) {
		int pc = p->b[f], ty = T(pc);
		if (OFF(f) || !pc || COL(pc) != s) continue;
		if (ty == 1) {
			int d = s ? -16 : 16;
			if (!OFF(f + d) && !p->b[f + d]) {
				n = addp(o, n, f, f + d);
				if ((f >> 4) == (s ? 6 : 1) && !p->b[f + 2 * d]) o[n++] = (Mv) { f, f + 2 * d, 0 };
			}
			for (i = -1; i <= 1; i += 2)
				if (!OFF(t = f + d + i) && (pre || t == p->ep || (p->b[t] && COL(p->b[t]) != s))) n = addp(o, n, f, t);
			continue;
		}
		const int *dir = ty == 2 ? ND : KD;
		for (i = ty == 3 ? 4 : 0; i < (ty == 4 ? 4 : 8); i++)
			for (t = f + dir[i]; !OFF(t); t += dir[i]) {
				if (p->b[t] && COL(p->b[t]) == s) break;
				o[n++] = (Mv) { f, t, 0 };
				if (p->b[t] || ty == 2 || ty == 6) break;
			}
		int h = s ? 112 : 0, r = s ? 4 : 1;
		if (ty == 6 && !pre && f == h + 4 && !attacked(p, f, s ^ 1)) {
			if ((p->castle & r) && !p->b[h + 5] && !p->b[h + 6] && !attacked(p, h + 5, s ^ 1)) o[n++] = (Mv) { f, h + 6, 0 };
			if ((p->castle & 2 * r) && !p->b[h + 1] && !p->b[h + 2] && !p->b[h + 3] && !attacked(p, h + 3, s ^ 1)) o[n++] = (Mv) { f, h + 2, 0 };
		}
	}
	return n;
}

static int slot(const Pos *p, int sq) {
	for (int i = 0; i < 32; i++)
		if (p->pc[i] && p->at[i] == sq) return i;
	return 0;
}

static void shift(Pos *p, int f, int t) {
	p->at[slot(p, f)] = t;
	p->b[t] = p->b[f];
	p->b[f] = 0;
}

static void make(Pos *p, Mv m) {
	int ty = T(p->b[m.from]), s = p->side, cs = ty == 1 && m.to == p->ep ? m.to + (s ? 16 : -16) : m.to;
	p->half = ty == 1 || p->b[cs] ? 0 : p->half + 1;
	if (p->b[cs]) {
		int i = slot(p, cs);
		p->cap[p->ncap++] = p->pc[i];
		p->pc[i] = p->b[cs] = 0;
	}
	shift(p, m.from, m.to);
	if (m.promo) p->b[m.to] = p->pc[slot(p, m.to)] = m.promo | s << 4;
	if (ty == 6 && abs(m.to - m.from) == 2) shift(p, m.to > m.from ? m.from + 3 : m.from - 4, (m.from + m.to) / 2);
	p->ep = ty == 1 && abs(m.to - m.from) == 32 ? (m.from + m.to) / 2 : -1;
	for (int i = 0; i < 2; i++) {
		int c = i ? m.to : m.from;
		p->castle &= ~(c == 0 ? 2 : c == 4 ? 3 : c == 7 ? 1 : c == 112 ? 8 : c == 116 ? 12 : c == 119 ? 4 : 0);
	}
	p->full += s;
	p->side ^= 1;
}

static int legal(const Pos *p, int from, Mv *o) {
	Mv m[512];
	int n = gen(p, from, m, 0), k = 0;
	for (int i = 0; i < n; i++) {
		Pos q = *p;
		make(&q, m[i]);
		if (!incheck(&q, p->side)) o[k++] = m[i];
	}
	return k;
}

static int material(const Pos *p) {
	int minors = 0, colours = 0;
	for (int i = 0; i < 32; i++) {
		int ty = T(p->pc[i]);
		if (ty == 1 || ty == 4 || ty == 5) return 0;
		if (ty == 2 || ty == 3) minors++;
		if (ty == 3) colours |= 1 << (((p->at[i] >> 4) + p->at[i]) & 1);
		if (ty == 2) colours = 3;
	}
	return minors <= 1 || colours != 3;
}

static void san(const Pos *p, Mv m, char *o) {
	Mv l[512];
	int ty = T(p->b[m.from]), cap = p->b[m.to] || (ty == 1 && m.to == p->ep), n, i, sf = 0, sr = 0, amb = 0;
	if (ty == 6 && abs(m.to - m.from) == 2) o += sprintf(o, m.to > m.from ? "O-O" : "O-O-O");
	else {
		if (ty == 1 && cap) *o++ = 'a' + (m.from & 7);
		if (ty != 1) {
			*o++ = PIECES[ty - 1];
			for (n = legal(p, -1, l), i = 0; i < n; i++)
				if (l[i].to == m.to && l[i].from != m.from && T(p->b[l[i].from]) == ty) {
					amb = 1;
					sf |= (l[i].from & 7) == (m.from & 7);
					sr |= (l[i].from >> 4) == (m.from >> 4);
				}
			if (amb && (!sf || sr)) *o++ = 'a' + (m.from & 7);
			if (amb && sf) *o++ = '1' + (m.from >> 4);
		}
		o += sprintf(o, "%s%c%c", cap ? "x" : "", 'a' + (m.to & 7), '1' + (m.to >> 4));
		if (m.promo) o += sprintf(o, "=%c", PIECES[m.promo - 1]);
	}
	Pos q = *p;
	make(&q, m);
	if (incheck(&q, q.side)) *o++ = legal(&q, -1, l) ? '+' : '#';
	*o = 0;
}

static void lan(Mv m, char *o) {
	if (m.promo) sprintf(o, "%c%c%c%c%c", 'a' + (m.from & 7), '1' + (m.from >> 4), 'a' + (m.to & 7), '1' + (m.to >> 4), "pnbrqk"[m.promo - 1]);
	else sprintf(o, "%c%c%c%c", 'a' + (m.from & 7), '1' + (m.from >> 4), 'a' + (m.to & 7), '1' + (m.to >> 4));
}

/* A move in SAN or long algebraic form (suffixes already cut); 0 if no legal move fits. */
static int parse(const Pos *p, const char *s, Mv *m) {
	static const char *PR = "NBRQnbrq";
	Mv l[512];
	char c[8];
	int ty = 0, pr = 0, k = 0, to, ff = -1, fr = -1, i, n = legal(p, -1, l);
	const char *q;
	if (!strncmp(s, "O-O", 3) || !strncmp(s, "0-0", 3)) {
		ty = 6, ff = 4, to = (p->side ? 112 : 0) + (s[3] == '-' ? 2 : 6);
	} else {
		if (*s && (q = strchr(PIECES + 1, *s))) ty = q - PIECES + 1, s++;
		for (; *s; s++) {
			if (*s == 'x' || *s == '-' || *s == ':' || *s == '=') continue;
			if (k && c[k - 1] <= '8' && (q = strchr(PR, *s)) && (q < PR + 4 || k == 4)) pr = (q - PR) % 4 + 2;
			else if (k < 4 && !pr && ((*s >= 'a' && *s <= 'h') || (*s >= '1' && *s <= '8'))) c[k++] = *s;
			else return 0;
		}
		if (k < 2 || c[k - 2] < 'a' || c[k - 1] > '8') return 0;
		to = (c[k - 1] - '1') * 16 + c[k - 2] - 'a';
		for (i = 0; i < k - 2; i++) *(c[i] >= 'a' ? &ff : &fr) = c[i] >= 'a' ? c[i] - 'a' : c[i] - '1';
		if (!ty && k < 4) ty = 1;
	}
	for (i = 0; i < n; i++)
		if ((!ty || T(p->b[l[i].from]) == ty) && l[i].to == to && (ff < 0 || (l[i].from & 7) == ff) && (fr < 0 || (l[i].from >> 4) == fr) && (!pr || l[i].promo == pr))
			return *m = l[i], 1;
	return 0;
}

/* ---- FEN ---- */

static int fen(Pos *p, const char *s) {
	static const char *L = "PNBRQKpnbrqk";
	const char *q;
	char sd = 0, cs[8] = "-", ep[4] = "-";
	int r = 7, f = 0, n = 0;
	memset(p, 0, sizeof *p);
	for (; *s && *s != ' '; s++) {
		if (*s == '/') {
			if (f != 8 || !r--) return -1;
			f = 0;
		} else if (*s >= '1' && *s <= '8') {
			if ((f += *s - '0') > 8) return -1;
		} else {
			if (!(q = strchr(L, *s)) || f > 7 || n >= 32) return -1;
			p->b[r * 16 + f] = p->pc[n] = (q - L) % 6 + 1 + (q - L >= 6 ? 16 : 0);
			p->at[n++] = r * 16 + f++;
		}
	}
	p->full = 1;
	if (r || f != 8 || sscanf(s, " %c %7s %3s %d %d", &sd, cs, ep, &p->half, &p->full) < 1 || (sd != 'w' && sd != 'b')) return -1;
	p->side = sd == 'b';
	for (q = cs; *q; q++) {
		const char *c = strchr("KQkq", *q);
		if (!c && strcmp(cs, "-")) return -1;
		if (c) p->castle |= 1 << (c - "KQkq");
	}
	if (p->b[4] != 6 || p->b[7] != 4) p->castle &= ~1;
	if (p->b[4] != 6 || p->b[0] != 4) p->castle &= ~2;
	if (p->b[116] != 22 || p->b[119] != 20) p->castle &= ~4;
	if (p->b[116] != 22 || p->b[112] != 20) p->castle &= ~8;
	p->ep = -1;
	if (strcmp(ep, "-")) {
		if (ep[0] < 'a' || ep[0] > 'h' || (ep[1] != '3' && ep[1] != '6') || ep[2]) return -1;
		p->ep = (ep[1] - '1') * 16 + ep[0] - 'a';
	}
	if (p->full < 1) p->full = 1;
	return 0;
}

static void wfen(B *b, const Pos *p) {
	for (int r = 7; r >= 0; r--) {
		for (int f = 0, e = 0; f < 8; f++) {
			int c = p->b[r * 16 + f];
			if (!c) e++;
			if (e && (c || f == 7)) bprintf(b, "%d", e), e = 0;
			if (c) bprintf(b, "%c", PIECES[T(c) - 1] | (COL(c) ? 32 : 0));
		}
		bput(b, r ? "/" : " ", 1);
	}
	bprintf(b, "%c %s%s%s%s%s ", p->side ? 'b' : 'w', p->castle & 1 ? "K" : "", p->castle & 2 ? "Q" : "", p->castle & 4 ? "k" : "",
			p->castle & 8 ? "q" : "", p->castle ? "" : "-");
	if (p->ep >= 0) bprintf(b, "%c%c", 'a' + (p->ep & 7), '1' + (p->ep >> 4));
	bprintf(b, "%s %d %d", p->ep >= 0 ? "" : "-", p->half, p->full);
}

static int initial(const Pos *p) {
	Pos s;
	fen(&s, START);
	return !memcmp(p->b, s.b, 128) && p->side == s.side && p->castle == s.castle && p->ep == s.ep;
}

/* ---- game tree ---- */

static Node *node(Node *up, const Pos *p) {
	Node *n = calloc(1, sizeof *n);
	n->up = up;
	n->pos = *p;
	return n;
}

static void drop(Node *n) {
	while (n) {
		Node *s = n->sib;
		drop(n->kid);
		for (Ant *a = n->ant, *x; a; a = x) x = a->next, free(a);
		free(n);
		n = s;
	}
}

static void setup(G *g, const Pos *p) {
	g->root = g->cur = node(NULL, p);
	g->last = NULL;
	g->next = 1;
	g->sp = 0;
}

static void fresh(G *g) {
	Pos p;
	fen(&p, START);
	setup(g, &p);
}

static void reset(G *g) {
	drop(g->root);
	for (int i = 0; i < g->ntag; i++) free(g->tag[i].k), free(g->tag[i].v);
	free(g->tag);
	memset(g, 0, sizeof *g);
}

static jfieldID handle(JNIEnv *env, jobject thiz) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeHandle", "J");
}

static G *game(JNIEnv *env, jobject thiz) {
	return (G *) (intptr_t) (*env)->GetLongField(env, thiz, handle(env, thiz));
}

static void fail(JNIEnv *env, jobject thiz, const char *msg) {
	jclass c = (*env)->FindClass(env, "com/beldano/gamer/Game$NativeGamerException");
	jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(Lcom/beldano/gamer/Game;Ljava/lang/String;)V");
	(*env)->Throw(env, (*env)->NewObject(env, c, m, thiz, (*env)->NewStringUTF(env, msg)));
}

/* Play m at n: the same move as an existing continuation just follows it, another is added as the last line. */
static Node *play(G *g, Node *n, Mv m) {
	Node **k = &n->kid;
	for (; *k; k = &(*k)->sib)
		if ((*k)->mv.from == m.from && (*k)->mv.to == m.to && (*k)->mv.promo == m.promo) return g->added = 0, *k;
	*k = node(n, &n->pos);
	(*k)->mv = m;
	(*k)->id = g->next++;
	san(&n->pos, m, (*k)->san);
	make(&(*k)->pos, m);
	g->added = 1;
	return g->last = *k;
}

static int depth(Node *n) {
	int d = 0;
	for (; n->up; n = n->up) d++;
	return d;
}

static Node *end(Node *n) {
	while (n->kid) n = n->kid;
	return n;
}

/* The node at ply k of the current line (root to current, then its continuation), NULL past the end. */
static Node *ln(G *g, int k) {
	Node *n = g->cur;
	for (int d = depth(n); n && d != k; d += d > k ? -1 : 1) n = d > k ? n->up : n->kid;
	return n;
}

static void find(Node *n, int id, Node **best) {
	for (; n; n = n->sib) {
		if (n->id >= id && (!*best || n->id < (*best)->id)) *best = n;
		find(n->kid, id, best);
	}
}

static int number(Node *n, int main, int id) {
	for (Node *k = n->kid; k; k = k->sib) {
		if (!(main && k == n->kid)) k->id = id++;
		id = number(k, main && k == n->kid, id);
	}
	return id;
}

/* Drop the leaf n (the last ply of a line); whatever pointed at it moves to its parent. */
static void cut(G *g, Node *n) {
	if (!n->up) return;
	Node **k = &n->up->kid;
	while (*k != n) k = &(*k)->sib;
	*k = n->sib;
	if (g->cur == n) g->cur = n->up;
	if (g->last == n) g->last = NULL;
	for (int i = 0; i < g->sp; i++)
		if (g->stk[i] == n) g->stk[i] = n->up;
	n->sib = NULL;
	drop(n);
}

static Tag *tag(G *g, const char *k) {
	for (int i = 0; i < g->ntag; i++)
		if (!strcmp(g->tag[i].k, k)) return &g->tag[i];
	return NULL;
}

static void settag(G *g, const char *k, const char *v) {
	Tag *t = tag(g, k);
	if (!t) {
		g->tag = realloc(g->tag, ++g->ntag * sizeof *t);
		t = &g->tag[g->ntag - 1];
		t->k = strdup(k);
	} else free(t->v);
	t->v = strdup(v);
}

static void addant(Node *n, int type, const char *s) {
	Ant **a = &n->ant;
	while (*a) a = &(*a)->next;
	*a = calloc(1, sizeof **a + strlen(s) + 1);
	(*a)->type = type;
	strcpy((*a)->text, s);
}

/* ---- PGN in ---- */

static int pgn(G *g, const char *s) {
	Node *stk[64];
	int sp = 0, i;
	char tok[64], *t, *val;
	fresh(g);
	while (*s) {
		const char *e;
		if (*s == ' ' || *s == '\t' || *s == '\r' || *s == '\n') s++;
		else if (*s == '[') {
			if (!(e = strchr(s, '"')) || !strchr(e + 1, ']')) return -1;
			for (s++; *s == ' '; s++) ;
			for (i = 0; i < 63 && s + i < e && s[i] != ' '; i++) tok[i] = s[i];
			tok[i] = 0;
			val = t = malloc(strlen(e));
			for (s = e + 1; *s && *s != '"'; s++) *t++ = *s == '\\' && s[1] ? *++s : *s;
			*t = 0;
			if (!strcmp(tok, "FEN") && fen(&g->root->pos, val)) return free(val), -1;
			if (strcmp(tok, "FEN") && strcmp(tok, "SetUp")) settag(g, tok, val);
			free(val);
			if (!(s = strchr(s, ']'))) return -1;
			s++;
		} else if (*s == '{' || *s == ';') {
			if (!(e = strchr(s, *s == '{' ? '}' : '\n'))) e = s + strlen(s);
			while (*++s == ' ') ;
			val = strndup(s, e - s);
			for (t = val + strlen(val); t > val && strchr(" \r\n", t[-1]); ) *--t = 0;
			int off = 0;
			if (!strncmp(val, "[%ant ", 6) && t[-1] == ']' && sscanf(val + 6, "%d %n", &i, &off) == 1 && off) {
				t[-1] = 0;
				addant(g->cur, i, val + 6 + off);
			} else addant(g->cur, 0, val);
			free(val);
			s = *e ? e + 1 : e;
		} else if (*s == '(') {
			if (sp == 64 || !g->cur->up) return -1;
			stk[sp++] = g->cur;
			g->cur = g->cur->up;
			s++;
		} else if (*s == ')') {
			if (!sp) return -1;
			g->cur = stk[--sp];
			s++;
		} else if (*s == '$') {
			i = strtol(s + 1, (char **) &s, 10);
			snprintf(tok, sizeof tok, "$%d", i);
			addant(g->cur, 2, i >= 1 && i <= 6 ? GLYPH[i - 1] : tok);
		} else {
			for (i = 0; *s && !strchr(" \t\r\n(){}[;$", *s); s++)
				if (i < 63) tok[i++] = *s;
			if (!i) return -1;
			tok[i] = 0;
			if (!strcmp(tok, "1-0") || !strcmp(tok, "0-1") || !strcmp(tok, "1/2-1/2") || !strcmp(tok, "*")) {
				if (!sp) break;
				continue;
			}
			for (t = tok; *t >= '0' && *t <= '9'; t++) ;
			if (*t == '.') while (*t == '.') t++;
			else t = tok;
			if (!*t) continue;
			for (val = t + strlen(t); val > t && strchr("+#!?", val[-1]); val--) ;
			char glyph[8] = "";
			if (strlen(val) < sizeof glyph) strcpy(glyph, val + strspn(val, "+#"));
			*val = 0;
			Mv m;
			if (!parse(&g->cur->pos, t, &m)) return -1;
			g->cur = play(g, g->cur, m);
			if (*glyph) addant(g->cur, 2, glyph);
		}
	}
	if (sp) return -1;
	for (i = 0, g->cur = g->root; g->cur->kid; g->cur = g->cur->kid) g->cur->id = i++;
	g->cur->id = i;
	g->next = number(g->root, 1, i + 1);
	g->last = NULL;
	g->added = 0;
	return 0;
}

/* ---- PGN, flash and HTML out ---- */

static void nat(B *b, const char *s) {
	for (; *s; s++) {
		const char *q = strchr(PIECES, *s);
		if (q) bput(b, national[q - PIECES], -1);
		else bput(b, s, 1);
	}
}

static int nag(const char *t) {
	for (int i = 0; i < 6; i++)
		if (!strcmp(GLYPH[i], t)) return i + 1;
	return t[0] == '$' ? atoi(t + 1) : 0;
}

/* Writes the comments and evaluations of k; returns whether there were any. */
static int wcoms(B *b, Node *k) {
	int html = b->fl & HTML, any = 0;
	for (Ant *a = k->ant; a && b->fl & COMS; a = a->next) {
		if (html ? a->type != 0 && a->type != 4 && a->type != 5 : a->type == 2 && nag(a->text)) continue;
		if (html) bput(b, a->type ? "<span class='eval'>" : "<span class='com'>", -1);
		else if (a->type) bprintf(b, "{[%%ant %d ", a->type);
		else bput(b, "{", 1);
		html ? bhtml(b, a->text) : bput(b, a->text, -1);
		bput(b, html ? "</span> " : a->type ? "]} " : "} ", -1);
		any = 1;
	}
	return any;
}

/* Writes move k; returns whether the next move needs its number (after comments). */
static int wmove(B *b, Node *k, int num) {
	Pos *p = &k->up->pos;
	char t[8];
	int html = b->fl & HTML;
	if (b->fl & NUMS && (!p->side || num)) bprintf(b, p->side ? "%d... " : "%d. ", p->full);
	if (b->fl & LAN) {
		lan(k->mv, t);
		bprintf(b, "%s ", t);
		return 0;
	}
	if (html) bprintf(b, "<span class='move' id='m%d'>", k->id);
	html ? nat(b, k->san) : bput(b, k->san, -1);
	for (Ant *a = k->ant; a && b->fl & COMS; a = a->next)
		if (a->type == 2 && html) bhtml(b, a->text);
		else if (a->type == 2 && nag(a->text)) bprintf(b, " $%d", nag(a->text));
	bput(b, html ? "</span> " : " ", -1);
	return wcoms(b, k);
}

/* Writes k and the moves after it (along path if given, else the first continuations); alt: write k's alternatives too. */
static void wline(B *b, Node *k, Node **path, int num, int alt, int lvl) {
	for (; k; k = path ? *++path : k->kid, alt = 1) {
		num = wmove(b, k, num);
		if (alt && b->fl & VARS)
			for (Node *v = k->up->kid; v; v = v->sib)
				if (v != k) {
					if (b->fl & HTML) bprintf(b, "<span class='level_%d'>", lvl + 1);
					bput(b, "( ", -1);
					wline(b, v, NULL, 1, 0, lvl + 1);
					bput(b, b->fl & HTML ? ") </span>" : ") ", -1);
					num = 1;
				}
	}
}

static void wtag(B *b, const char *k, const char *v) {
	bprintf(b, "[%s \"", k);
	for (; *v; v++) bprintf(b, *v == '"' || *v == '\\' ? "\\%c" : "%c", *v);
	bput(b, "\"]\n", -1);
}

static void header(B *b, G *g) {
	static const char *STR[] = { "Event", "Site", "Date", "Round", "White", "Black", "Result" }, *DEF[] = { "?", "?", "????.??.??", "?", "?", "?", "*" };
	int i, j;
	for (i = 0; i < 7; i++) wtag(b, STR[i], tag(g, STR[i]) ? tag(g, STR[i])->v : DEF[i]);
	for (i = 0; i < g->ntag; i++) {
		for (j = 0; j < 7 && strcmp(STR[j], g->tag[i].k); j++) ;
		if (j == 7) wtag(b, g->tag[i].k, g->tag[i].v);
	}
	if (!initial(&g->root->pos)) {
		B f = { 0 };
		wfen(&f, &g->root->pos);
		wtag(b, "SetUp", "1");
		wtag(b, "FEN", f.s);
		free(f.s);
	}
}

/* The movetext of the main line (with the start comments) or, when cur, of the current line; result: add the Result tag. */
static char *moves(G *g, int fl, int cur, int result) {
	B b = { 0 };
	Node *path[1024], *n = g->root->kid;
	int k = 0;
	b.fl = fl;
	bput(&b, "", 0);
	if (!(fl & HTML)) wcoms(&b, g->root);
	if (cur) {
		for (n = ln(g, 1); n && k < 1023; n = ln(g, k + 1)) path[k++] = n;
		path[k] = NULL;
		n = path[0];
	}
	if (fl & HTML) bput(&b, "<span class='level_0'>", -1);
	wline(&b, n, cur ? path : NULL, 1, 1, 0);
	if (fl & HTML) bput(&b, "</span>", -1);
	if (result) bput(&b, tag(g, "Result") ? tag(g, "Result")->v : "*", -1);
	else if (b.n && b.s[b.n - 1] == ' ') b.s[--b.n] = 0;
	return b.s;
}

static jstring jmoves(JNIEnv *env, G *g, int fl, int cur, int result) {
	B b = { moves(g, fl, cur, result) };
	return jstr(env, &b);
}

/* ---- JNI ---- */

J(void, initialize) {
	G *g = calloc(1, sizeof *g);
	fresh(g);
	(*env)->SetLongField(env, thiz, handle(env, thiz), (jlong) (intptr_t) g);
}

J(void, deInit) {
	GAME;
	if (!g) return;
	reset(g);
	free(g);
	(*env)->SetLongField(env, thiz, handle(env, thiz), 0);
}

J(void, clear) {
	GAME;
	Tag *t = g->tag;
	int n = g->ntag;
	/* the moves go, the header stays: callers set names before clearing (LocalGameFragment, ServerEventRelay) */
	g->tag = NULL, g->ntag = 0;
	reset(g);
	fresh(g);
	g->tag = t, g->ntag = n;
}

JNIEXPORT jint JNICALL Java_com_beldano_gamer_Game_getBoardSize(JNIEnv *env, jclass c) {
	return 128;
}

JNIEXPORT void JNICALL Java_com_beldano_gamer_Game_setNationalTable(JNIEnv *env, jclass c, jstring table) {
	const char *s = (*env)->GetStringUTFChars(env, table, NULL), *p = s, *e;
	for (int i = 0; i < 6 && (e = strchr(p, '|')); i++, p = e + 1) snprintf(national[i], sizeof national[i], "%.*s", (int) (e - p), p);
	(*env)->ReleaseStringUTFChars(env, table, s);
}

static void lnadd(JNIEnv *env, jobject thiz, G *g, const char *s) {
	Mv m;
	if (!parse(&g->cur->pos, s, &m)) {
		char msg[80];
		snprintf(msg, sizeof msg, "Illegal move: %s", s);
		fail(env, thiz, msg);
	} else g->cur = play(g, g->cur, m);
}

J(void, lnAdd, jstring move) {
	GAME;
	const char *s = (*env)->GetStringUTFChars(env, move, NULL);
	lnadd(env, thiz, g, s);
	(*env)->ReleaseStringUTFChars(env, move, s);
}

J(void, addMovesInMainLine, jstring moves) {
	GAME;
	const char *s = (*env)->GetStringUTFChars(env, moves, NULL), *p = s;
	char t[16];
	int n;
	for (g->cur = end(g->root); sscanf(p, " %15s%n", t, &n) == 1 && !(*env)->ExceptionCheck(env); p += n) lnadd(env, thiz, g, t);
	(*env)->ReleaseStringUTFChars(env, moves, s);
}

J(void, loadPgn, jstring text) {
	GAME;
	G n = { 0 };
	const char *s = (*env)->GetStringUTFChars(env, text, NULL);
	int bad = pgn(&n, s);
	(*env)->ReleaseStringUTFChars(env, text, s);
	if (bad) {
		reset(&n);
		fail(env, thiz, "Bad PGN");
	} else {
		reset(g);
		*g = n;
	}
}

J(void, loadFlashAllLines, jstring text) {
	Java_com_beldano_gamer_Game_loadPgn(env, thiz, text);
}

static jint loadfen(JNIEnv *env, jobject thiz, jstring text, int kings) {
	GAME;
	Pos p;
	const char *s = (*env)->GetStringUTFChars(env, text, NULL);
	int bad = fen(&p, s), k = 0;
	(*env)->ReleaseStringUTFChars(env, text, s);
	for (int i = 0; i < 32; i++) k += p.pc[i] == 6 ? 1 : p.pc[i] == 22 ? 16 : 0;
	if (bad || (kings && (k != 17 || incheck(&p, p.side ^ 1)))) return -1;
	drop(g->root);
	setup(g, &p);
	return 0;
}

J(jint, loadFen, jstring text) {
	return loadfen(env, thiz, text, 0);
}

J(jint, loadFenWithKings, jstring text) {
	return loadfen(env, thiz, text, 1);
}

J(jstring, getFen) {
	GAME;
	B b = { 0 };
	wfen(&b, &g->cur->pos);
	return jstr(env, &b);
}

J(jstring, toString) {
	return Java_com_beldano_gamer_Game_getFen(env, thiz);
}

J(void, addFieldToHeader, jstring key, jstring value) {
	GAME;
	const char *k = (*env)->GetStringUTFChars(env, key, NULL), *v = (*env)->GetStringUTFChars(env, value, NULL);
	settag(g, k, v);
	(*env)->ReleaseStringUTFChars(env, key, k);
	(*env)->ReleaseStringUTFChars(env, value, v);
}

J(jstring, getValueFromHeader, jstring key) {
	GAME;
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	Tag *t = tag(g, k);
	(*env)->ReleaseStringUTFChars(env, key, k);
	return (*env)->NewStringUTF(env, t ? t->v : "");
}

J(jstring, formPgnHeader) {
	GAME;
	B b = { 0 };
	bput(&b, "", 0);
	header(&b, g);
	return jstr(env, &b);
}

J(jstring, formPgn) {
	GAME;
	B b = { 0 };
	char *m = moves(g, VARS | COMS | NUMS, 0, 1);
	header(&b, g);
	bput(&b, "\n", 1);
	bput(&b, m, -1);
	bput(&b, "\n", 1);
	free(m);
	return jstr(env, &b);
}

J(jstring, formPgnMoves) {
	return jmoves(env, game(env, thiz), VARS | COMS | NUMS, 0, 1);
}

J(jstring, formPgnMainLine) {
	return jmoves(env, game(env, thiz), NUMS, 0, 0);
}

J(jstring, formPgnCurrentLine, jboolean vars) {
	return jmoves(env, game(env, thiz), COMS | NUMS | (vars ? VARS : 0), 1, 0);
}

J(jstring, formFlashMainLine) {
	return jmoves(env, game(env, thiz), LAN, 0, 0);
}

J(jstring, formFlashAllLines) {
	GAME;
	B b = { 0 };
	char *m = moves(g, LAN | VARS, 0, 0);
	bput(&b, "", 0);
	if (!initial(&g->root->pos)) {
		B f = { 0 };
		wfen(&f, &g->root->pos);
		wtag(&b, "FEN", f.s);
		free(f.s);
	}
	bput(&b, m, -1);
	free(m);
	return jstr(env, &b);
}

J(jstring, formHTMLPgn) {
	return jmoves(env, game(env, thiz), HTML | VARS | COMS | NUMS, 0, 0);
}

J(jstring, formHTMLPgnOfLastMove) {
	GAME;
	B b = { 0 }, h = { 0, 0, 0, HTML | COMS | NUMS };
	Node *n = g->last, *x;
	int lvl = 0;
	if (!n) return (*env)->NewStringUTF(env, "{}");
	for (x = n; x->up; x = x->up) lvl += x != x->up->kid;
	bput(&h, "", 0);
	if (n != n->up->kid) bprintf(&h, "<span class='level_%d'>( ", lvl);
	wmove(&h, n, n != n->up->kid);
	if (n != n->up->kid) bput(&h, ") </span>", -1);
	bprintf(&b, "{\"id\":%d,\"prev\":%d,\"alt\":%d,\"html\":\"", n->id, n->up->id, n != n->up->kid ? n->up->kid->id : 0);
	for (char *c = h.s; *c; c++) bprintf(&b, *c == '"' || *c == '\\' ? "\\%c" : (unsigned char) *c < ' ' ? " " : "%c", *c);
	bput(&b, "\"}", -1);
	free(h.s);
	return jstr(env, &b);
}

static jstring jhtml(JNIEnv *env, const char *s) {
	B b = { 0 };
	bput(&b, "", 0);
	bhtml(&b, s);
	return jstr(env, &b);
}

J(jstring, formHTMLGameAnnotation) {
	GAME;
	B b = { 0 };
	bput(&b, "", 0);
	for (Ant *a = g->root->ant; a; a = a->next)
		if (!a->type) {
			bput(&b, "<span class='long_com'>", -1);
			bhtml(&b, a->text);
			bput(&b, "</span>", -1);
		}
	return jstr(env, &b);
}

J(jstring, formHTMLGameResult) {
	GAME;
	Tag *t = tag(g, "Result");
	return jhtml(env, t && strcmp(t->v, "*") ? t->v : "");
}

J(jstring, formHTMLGameTermination) {
	GAME;
	Tag *t = tag(g, "Termination");
	return jhtml(env, t ? t->v : "");
}

static jbyteArray jbytes(JNIEnv *env, const unsigned char *v, int n) {
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) v);
	return a;
}

static jbyteArray targets(JNIEnv *env, Pos *p, int c, int pre) {
	Mv m[512];
	unsigned char t[512];
	int n = 0, k, i;
	if (c < 0 || OFF(c)) return jbytes(env, t, 0);
	p->side ^= pre;
	k = pre ? gen(p, c, m, 1) : legal(p, c, m);
	p->side ^= pre;
	for (i = 0; i < k; i++)
		if (!n || t[n - 1] != m[i].to) t[n++] = m[i].to;
	return jbytes(env, t, n);
}

J(jbyteArray, generateMovesFromCell, jbyte cell) {
	return targets(env, &game(env, thiz)->cur->pos, cell, 0);
}

J(jbyteArray, generatePreMovesFromCell, jbyte cell) {
	return targets(env, &game(env, thiz)->cur->pos, cell, 1);
}

J(jbyteArray, getPieces) {
	return jbytes(env, game(env, thiz)->cur->pos.pc, 32);
}

J(jbyteArray, getPlaces) {
	return jbytes(env, game(env, thiz)->cur->pos.at, 32);
}

J(jbyteArray, getCapturedPieces) {
	Pos *p = &game(env, thiz)->cur->pos;
	return jbytes(env, p->cap, p->ncap);
}

J(jboolean, isPlayerPiece, jbyte cell) {
	Pos *p = &game(env, thiz)->cur->pos;
	return cell >= 0 && !OFF(cell) && p->b[cell] && COL(p->b[cell]) == p->side;
}

J(jboolean, isPromotion, jbyte from, jbyte to) {
	Pos *p = &game(env, thiz)->cur->pos;
	return from >= 0 && !OFF(from) && to >= 0 && !OFF(to) && T(p->b[from]) == 1 && (to >> 4) == (COL(p->b[from]) ? 0 : 7);
}

J(void, invertPlayer) {
	game(env, thiz)->cur->pos.side ^= 1;
}

J(jint, getPlayerJNI) {
	return game(env, thiz)->cur->pos.side;
}

static int nolegal(JNIEnv *env, jobject thiz, int check) {
	Mv m[512];
	Pos *p = &game(env, thiz)->cur->pos;
	return !legal(p, -1, m) && incheck(p, p->side) == check;
}

J(jboolean, isPlayerMate) {
	return nolegal(env, thiz, 1);
}

J(jboolean, isStalemate) {
	return nolegal(env, thiz, 0);
}

J(jboolean, isDrawOnMaterial) {
	return material(&game(env, thiz)->cur->pos);
}

J(jboolean, isInitialPosition) {
	return initial(&game(env, thiz)->cur->pos);
}

J(jboolean, isEmpty) {
	return !game(env, thiz)->root->kid;
}

J(jboolean, isNewMoveAdded) {
	return game(env, thiz)->added;
}

J(jboolean, isMainLine) {
	Node *n = game(env, thiz)->cur;
	while (n->up && n == n->up->kid) n = n->up;
	return !n->up;
}

J(jstring, getCurrentMoveString) {
	Node *n = game(env, thiz)->cur;
	char t[8] = "a1a1";
	if (n->up) lan(n->mv, t);
	return (*env)->NewStringUTF(env, t);
}

J(jstring, getLnMoveString, jint i) {
	Node *n = i >= 0 ? ln(game(env, thiz), i + 1) : NULL;
	char t[8] = "a1a1";
	if (n) lan(n->mv, t);
	return (*env)->NewStringUTF(env, t);
}

J(jint, getLnDone) {
	return depth(game(env, thiz)->cur);
}

J(jint, getCurrentLineSize) {
	return depth(end(game(env, thiz)->cur));
}

J(jint, getMainLineSize) {
	return depth(end(game(env, thiz)->root));
}

J(jint, getCounter) {
	return game(env, thiz)->cur->id;
}

J(jint, getIdOfCurrentMove) {
	return game(env, thiz)->cur->id;
}

J(jint, getIdOfLastMoveInCurrentLine) {
	return end(game(env, thiz)->cur)->id;
}

J(jint, getIdOfLastMoveInMainLine) {
	return end(game(env, thiz)->root)->id;
}

J(void, goToStart) {
	GAME;
	g->cur = g->root;
}

J(void, goToEnd) {
	GAME;
	g->cur = end(g->cur);
}

J(void, lnGoTo, jint k) {
	GAME;
	Node *n = ln(g, k < 0 ? 0 : k);
	g->cur = n ? n : end(g->cur);
}

/* The node with that id, or the next id after it where none has it (ids freed by deletions). */
J(void, goToPosition, jint id) {
	GAME;
	Node *n = NULL;
	find(g->root, id, &n);
	if (n) g->cur = n;
}

J(void, goToMove, jint id) {
	Java_com_beldano_gamer_Game_goToPosition(env, thiz, id);
}

J(void, pushPosition) {
	GAME;
	if (g->sp == 32) memmove(g->stk, g->stk + 1, --g->sp * sizeof *g->stk);
	g->stk[g->sp++] = g->cur;
}

J(void, popPosition) {
	GAME;
	if (g->sp) g->cur = g->stk[--g->sp];
}

J(void, deleteMoveCurrentLine) {
	GAME;
	cut(g, end(g->cur));
}

J(void, deleteMoveMainLine) {
	GAME;
	cut(g, end(g->root));
}

static Node *byid(G *g, int id) {
	Node *n = NULL;
	find(g->root, id, &n);
	return n && n->id == id ? n : NULL;
}

J(void, addAntDataType, jint id, jbyte type, jstring value) {
	Node *n = byid(game(env, thiz), id);
	const char *s = (*env)->GetStringUTFChars(env, value, NULL);
	if (n) addant(n, type, s);
	(*env)->ReleaseStringUTFChars(env, value, s);
}

J(void, deleteAntDataType, jint id, jbyte type) {
	Node *n = byid(game(env, thiz), id);
	for (Ant **a = n ? &n->ant : NULL, *x; a && *a; )
		if ((*a)->type == type) x = *a, *a = x->next, free(x);
		else a = &(*a)->next;
}

J(jobject, getAntDataType, jint id, jbyte type) {
	Node *n = byid(game(env, thiz), id);
	jclass c = (*env)->FindClass(env, "java/util/ArrayList");
	jobject list = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	jmethodID add = (*env)->GetMethodID(env, c, "add", "(Ljava/lang/Object;)Z");
	for (Ant *a = n ? n->ant : NULL; a; a = a->next)
		if (a->type == type) (*env)->CallBooleanMethod(env, list, add, (*env)->NewStringUTF(env, a->text));
	return list;
}

/* The type-4 evaluation as White-relative centipawns ("+1.3" 130, "#3" 29997), -32768 for none. */
J(jint, getAntComputerValue, jint id) {
	Node *n = byid(game(env, thiz), id);
	for (Ant *a = n ? n->ant : NULL; a; a = a->next)
		if (a->type == 4) {
			if (a->text[0] == '#') return atoi(a->text + 1) < 0 ? -30000 - atoi(a->text + 1) : 30000 - atoi(a->text + 1);
			return (int) (atof(a->text) * 100 + (a->text[0] == '-' ? -0.5 : 0.5));
		}
	return -32768;
}
