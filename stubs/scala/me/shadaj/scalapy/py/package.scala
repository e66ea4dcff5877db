// Stand-in for ScalaPy (me.shadaj.scalapy, not served here): only the members the toolbox calls.
// It runs real Python in one child process (program from the `scalapy.python` system property,
// default python3; `scalapy.pythonpath` is put in front of its PYTHONPATH). Requests and answers
// travel as JSON lines; calls from Spark's task threads are serialised; a Python exception is
// raised here as a PythonException.
package me.shadaj.scalapy

import java.io.{BufferedReader, BufferedWriter, InputStreamReader, OutputStreamWriter}
import java.lang.ref.Cleaner
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.ConcurrentLinkedQueue

import scala.language.dynamics

package object py {

  class PythonException(message: String) extends RuntimeException(message)

  /** A Python value: an object held by the child process (ref >= 0) or a local value. */
  final class Dynamic private[py] (private[py] val ref: Long, private[py] val local: scala.Any) extends scala.Dynamic {
    def applyDynamic(method: String)(args: scala.Any*): Dynamic = Python.call(this, method, args)

    def apply(args: scala.Any*): Dynamic = Python.call(this, null, args)

    def as[T](implicit reader: Reader[T]): T = reader.read(Python.value(this))
  }

  object Dynamic {
    /** Python's global namespace, where `exec` defines its names. */
    def global: Dynamic = new Dynamic(0, null)
  }

  object Any {
    /**
     * The value stays on the Scala side and is sent as JSON at each use, so every call gives
     * Python a fresh copy. ScalaPy instead converts it once into a single Python object.
     */
    def from(value: scala.Any): Dynamic = new Dynamic(-1, value)
  }

  def module(name: String): Dynamic = Python.request(s"""{"op":"import","name":${str(name)}}""")

  def exec(code: String): Unit = Python.request(s"""{"op":"exec","code":${str(code)}}""")

  def eval(code: String): Dynamic = Python.request(s"""{"op":"eval","code":${str(code)}}""")

  /** Reads a Scala value out of the JSON form of a Python value (big integers come as strings). */
  trait Reader[T] { def read(value: ujson.Value): T }

  private def reader[T](f: ujson.Value => T): Reader[T] = new Reader[T] { def read(value: ujson.Value): T = f(value) }

  private def long(value: ujson.Value): Long = value match {
    case ujson.Str(s) => s.toLong
    case other => other.num.toLong
  }

  implicit val intReader: Reader[Int] = reader(long(_).toInt)
  implicit val longReader: Reader[Long] = reader(long)
  /**
   * Python integers of 2^53 or more arrive as strings, so reading one as Double throws here.
   * ScalaPy reads a Python int as a Double.
   */
  implicit val doubleReader: Reader[Double] = reader(_.num)
  implicit val booleanReader: Reader[Boolean] = reader(_.bool)
  implicit val stringReader: Reader[String] = reader(_.str)
  implicit def seqReader[T](implicit element: Reader[T]): Reader[Seq[T]] = reader(_.arr.map(element.read).toList)
  implicit def tuple3Reader[A, B, C](implicit a: Reader[A], b: Reader[B], c: Reader[C]): Reader[(A, B, C)] =
    reader(v => (a.read(v(0)), b.read(v(1)), c.read(v(2))))

  private def str(s: String): String = ujson.write(ujson.Str(s))

  /** JSON text of a Scala argument; Python's json keeps 64-bit integers exact. */
  private def encode(value: scala.Any): String = value match {
    case null => "null"
    case d: Dynamic => if (d.ref >= 0) s"""{"__ref__":${d.ref}}""" else encode(d.local)
    case v: ujson.Value => ujson.write(v)
    case s: String => str(s)
    case b: Boolean => b.toString
    // A type with no case in this match (Float, Char or Short, for example) fails only at call
    // time with IllegalArgumentException. ScalaPy's Writer-based arguments reject an unsupported
    // type when compiling.
    case n @ (_: Int | _: Long | _: Double) => n.toString
    case p: Product if p.getClass.getName.startsWith("scala.Tuple") =>
      p.productIterator.map(encode).mkString("""{"__tuple__":[""", ",", "]}")
    // A Scala Map falls into this case and reaches Python as a list of (key, value) tuples rather
    // than a dict.
    case s: Iterable[_] => s.map(encode).mkString("[", ",", "]")
    case other => throw new IllegalArgumentException(s"Cannot pass ${other.getClass.getName} to Python")
  }

  private object Python {
    private val cleaner = Cleaner.create()
    private val released = new ConcurrentLinkedQueue[java.lang.Long]()
    private var process: Process = _
    private var in: BufferedReader = _
    private var out: BufferedWriter = _

    private val server =
      """import sys, os, json, importlib, builtins, traceback
        |out = os.fdopen(os.dup(1), 'w', encoding='utf-8')
        |os.dup2(2, 1)
        |sys.stdout = sys.stderr
        |g = {'__name__': '__main__'}
        |class Global:
        |    def __getattr__(self, name):
        |        return g[name] if name in g else getattr(builtins, name)
        |objs = {0: Global()}
        |count = [0]
        |def dec(v):
        |    if isinstance(v, dict):
        |        if '__ref__' in v: return objs[v['__ref__']]
        |        if '__tuple__' in v: return tuple(dec(x) for x in v['__tuple__'])
        |        return {k: dec(x) for k, x in v.items()}
        |    if isinstance(v, list): return [dec(x) for x in v]
        |    return v
        |def plain(o):
        |    if o is None or isinstance(o, (bool, int, float, str)): return True
        |    return isinstance(o, (list, tuple)) and all(plain(x) for x in o)
        |def enc(o):
        |    if isinstance(o, bool) or not isinstance(o, (int, list, tuple)): return o
        |    if isinstance(o, int): return o if abs(o) < 2 ** 53 else str(o)
        |    return [enc(x) for x in o]
        |def answer(o, by_value=False):
        |    if by_value or plain(o): return {'value': enc(o)}
        |    count[0] += 1
        |    objs[count[0]] = o
        |    return {'ref': count[0]}
        |for line in sys.stdin:
        |    req = json.loads(line)
        |    for r in req.get('free', []): objs.pop(r, None)
        |    try:
        |        op = req['op']
        |        if op == 'import': res = answer(importlib.import_module(req['name']))
        |        elif op == 'exec': exec(req['code'], g); res = {'value': None}
        |        elif op == 'eval': res = answer(eval(req['code'], g))
        |        elif op == 'value': res = answer(objs[req['ref']], True)
        |        else:
        |            target = dec(req['target'])
        |            f = target if req['attr'] is None else getattr(target, req['attr'])
        |            res = answer(f(*dec(req['args'])))
        |        text = json.dumps(res)
        |    except BaseException as e:
        |        text = json.dumps({'error': type(e).__name__ + ': ' + str(e), 'trace': traceback.format_exc()})
        |    out.write(text + '\n')
        |    out.flush()
        |""".stripMargin

    private def start(): Unit = {
      val builder = new ProcessBuilder(sys.props.getOrElse("scalapy.python", "python3"), "-c", server)
      sys.props.get("scalapy.pythonpath").foreach { path =>
        val current = Option(builder.environment().get("PYTHONPATH")).filter(_.nonEmpty)
        builder.environment().put("PYTHONPATH", (path +: current.toSeq).mkString(java.io.File.pathSeparator))
      }
      builder.redirectError(ProcessBuilder.Redirect.INHERIT)
      process = builder.start()
      in = new BufferedReader(new InputStreamReader(process.getInputStream, UTF_8))
      out = new BufferedWriter(new OutputStreamWriter(process.getOutputStream, UTF_8))
      // After a restart, references handed out by the earlier process are unknown to the new one.
      // The new objs table starts with only the namespace at 0, so using an old reference raises a
      // PythonException (KeyError).
      released.clear()
    }

    def request(json: String): Dynamic = synchronized {
      if (process == null || !process.isAlive) start()
      val free = Iterator.continually(released.poll()).takeWhile(_ != null).mkString(",")
      out.write(json.dropRight(1) + s""","free":[$free]}""" + "\n")
      out.flush()
      val line = in.readLine()
      if (line == null) throw new PythonException("The Python process ended")
      val answer = ujson.read(line).obj
      answer.get("error").foreach(e => throw new PythonException(e.str + "\n" + answer("trace").str))
      answer.get("ref") match {
        case Some(ref) =>
          val id = ref.num.toLong
          val result = new Dynamic(id, null)
          cleaner.register(result, () => released.add(id))
          result
        case None => new Dynamic(-1, answer("value"))
      }
    }

    def call(target: Dynamic, method: String, args: Seq[scala.Any]): Dynamic =
      request(s"""{"op":"call","target":${encode(target)},"attr":${if (method == null) "null" else str(method)},"args":${encode(args)}}""")

    def value(d: Dynamic): ujson.Value = d.local match {
      case _ if d.ref >= 0 => request(s"""{"op":"value","ref":${d.ref}}""").local.asInstanceOf[ujson.Value]
      case v: ujson.Value => v
      case other => ujson.read(encode(other))
    }
  }
}
