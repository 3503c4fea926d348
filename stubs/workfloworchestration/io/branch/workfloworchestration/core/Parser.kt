// Stand-in for the workflow engine (package io.branch.workfloworchestration), which can't be had
// here: a small working replacement with only the members this project calls. See README.md.
package io.branch.workfloworchestration.core

/** A parsed expression, evaluated against the names in scope. */
fun interface Expression {
    fun evaluate(scope: Map<String, Any?>): Any?
}

/** Parses the expressions inside `#{{ }}` templates. */
interface Parser {
    fun parse(source: String): Expression
}

/**
 * The caller's parser of the stand-in. Names, `.member`, `[index]`, calls, integer, decimal,
 * string, true, false and null literals, unary `-`, `*`, `+`, `-`, `?:`, comparisons, `==`, `!=`,
 * `&&`, `||` and parentheses, with Kotlin's precedence. A member or index of null is null; numbers
 * compare by value; an ordering comparison that is not between numbers or strings is false.
 */
class ExpressionParser : Parser {
    override fun parse(source: String): Expression {
        val reader = Reader(tokenize(source))
        val expression = reader.expression()
        if (!reader.atEnd()) throw IllegalArgumentException("Unexpected '${reader.peek()}' in: $source")
        return expression
    }

    private fun tokenize(source: String): List<String> {
        val tokens = mutableListOf<String>()
        var i = 0
        while (i < source.length) {
            val c = source[i]
            val start = i
            when {
                c.isWhitespace() -> i++
                c.isDigit() -> {
                    while (i < source.length && (source[i].isDigit() || source[i] == '.')) i++
                }
                c.isLetter() || c == '_' -> {
                    while (i < source.length && (source[i].isLetterOrDigit() || source[i] == '_')) i++
                }
                c == '"' || c == '\'' -> {
                    i++
                    while (i < source.length && source[i] != c) i += if (source[i] == '\\') 2 else 1
                    if (i >= source.length) throw IllegalArgumentException("Unterminated string in: $source")
                    i++
                }
                OPERATORS2.any { source.startsWith(it, i) } -> i += 2
                c in "+-*<>()[].," -> i++
                else -> throw IllegalArgumentException("Unexpected '$c' in: $source")
            }
            if (i > start && !c.isWhitespace()) tokens += source.substring(start, i)
        }
        return tokens
    }

    private class Reader(private val tokens: List<String>) {
        private var position = 0

        fun atEnd() = position >= tokens.size
        fun peek(): String? = tokens.getOrNull(position)
        private fun take(token: String): Boolean = (peek() == token).also { if (it) position++ }
        private fun expect(token: String) {
            if (!take(token)) throw IllegalArgumentException("Expected '$token' but found '${peek()}'")
        }

        fun expression(): Expression = or()

        private fun or(): Expression = chain(::and, "||") { a, b ->
            Expression { scope -> a.evaluate(scope) == true || b.evaluate(scope) == true }
        }

        private fun and(): Expression = chain(::equality, "&&") { a, b ->
            Expression { scope -> a.evaluate(scope) == true && b.evaluate(scope) == true }
        }

        private fun equality(): Expression = binary(::comparison, "==", "!=") { op, x, y ->
            equal(x, y) == (op == "==")
        }

        private fun comparison(): Expression = binary(::elvis, ">", "<", ">=", "<=") { op, x, y ->
            val order = order(x, y)
            order != null && when (op) {
                ">" -> order > 0
                "<" -> order < 0
                ">=" -> order >= 0
                else -> order <= 0
            }
        }

        private fun elvis(): Expression = chain(::additive, "?:") { a, b ->
            Expression { scope -> a.evaluate(scope) ?: b.evaluate(scope) }
        }

        private fun additive(): Expression = binary(::multiplicative, "+", "-") { op, x, y ->
            when {
                op == "-" -> arithmetic(x, y, Long::minus, Double::minus)
                x is Number && y is Number -> arithmetic(x, y, Long::plus, Double::plus)
                x is String || y is String -> "$x$y"
                x is Map<*, *> && y is Map<*, *> -> x + y
                else -> null
            }
        }

        private fun multiplicative(): Expression = binary(::unary, "*") { _, x, y ->
            arithmetic(x, y, Long::times, Double::times)
        }

        private fun unary(): Expression {
            if (!take("-")) return postfix()
            val operand = unary()
            return Expression { scope -> arithmetic(0L, operand.evaluate(scope), Long::minus, Double::minus) }
        }

        private fun postfix(): Expression {
            var target = primary()
            while (true) {
                val base = target
                target = when {
                    take(".") -> {
                        val name = peek() ?: throw IllegalArgumentException("Expected a name after '.'")
                        position++
                        Expression { scope ->
                            when (val value = base.evaluate(scope)) {
                                is Map<*, *> -> value[name]
                                is PreludeRegistry -> value.get(name)
                                else -> null
                            }
                        }
                    }
                    take("[") -> {
                        val key = expression()
                        expect("]")
                        Expression { scope ->
                            val index = key.evaluate(scope)
                            when (val value = base.evaluate(scope)) {
                                is List<*> -> (index as? Number)?.let { value.getOrNull(it.toInt()) }
                                is Map<*, *> -> value[index]
                                else -> null
                            }
                        }
                    }
                    take("(") -> {
                        val arguments = mutableListOf<Expression>()
                        if (!take(")")) {
                            do arguments += expression() while (take(","))
                            expect(")")
                        }
                        Expression { scope ->
                            val function = base.evaluate(scope) as? PreludeFunction
                                ?: throw IllegalStateException("Not a prelude function")
                            function.call(arguments.map { it.evaluate(scope) })
                        }
                    }
                    else -> return target
                }
            }
        }

        private fun primary(): Expression {
            val token = peek() ?: throw IllegalArgumentException("Unexpected end of expression")
            position++
            return when {
                token == "(" -> expression().also { expect(")") }
                token == "true" -> Expression { true }
                token == "false" -> Expression { false }
                token == "null" -> Expression { null }
                token[0].isDigit() -> {
                    val number: Any = token.toLongOrNull() ?: token.toDouble()
                    Expression { number }
                }
                token[0] == '"' || token[0] == '\'' -> {
                    val text = token.substring(1, token.length - 1).replace(ESCAPE) { it.value.substring(1) }
                    Expression { text }
                }
                token[0].isLetter() || token[0] == '_' -> Expression { scope -> scope[token] }
                else -> throw IllegalArgumentException("Unexpected '$token'")
            }
        }

        private fun chain(next: () -> Expression, operator: String, combine: (Expression, Expression) -> Expression): Expression {
            var left = next()
            while (take(operator)) left = combine(left, next())
            return left
        }

        private fun binary(next: () -> Expression, vararg operators: String, apply: (String, Any?, Any?) -> Any?): Expression {
            var left = next()
            while (true) {
                val op = operators.firstOrNull { take(it) } ?: return left
                val a = left
                val b = next()
                left = Expression { scope -> apply(op, a.evaluate(scope), b.evaluate(scope)) }
            }
        }
    }

    private companion object {
        val OPERATORS2 = listOf("||", "&&", "==", "!=", ">=", "<=", "?:")
        val ESCAPE = Regex("""\\.""")

        fun Number.isIntegral() = this is Long || this is Int || this is Short || this is Byte

        fun equal(x: Any?, y: Any?): Boolean =
            if (x is Number && y is Number) compareNumbers(x, y) == 0 else x == y

        fun compareNumbers(x: Number, y: Number): Int =
            if (x.isIntegral() && y.isIntegral()) x.toLong().compareTo(y.toLong())
            else x.toDouble().compareTo(y.toDouble())

        fun order(x: Any?, y: Any?): Int? = when {
            x is Number && y is Number -> compareNumbers(x, y)
            x is String && y is String -> x.compareTo(y)
            else -> null
        }

        fun arithmetic(x: Any?, y: Any?, onLong: (Long, Long) -> Long, onDouble: (Double, Double) -> Double): Any? =
            when {
                x !is Number || y !is Number -> null
                x.isIntegral() && y.isIntegral() -> onLong(x.toLong(), y.toLong())
                else -> onDouble(x.toDouble(), y.toDouble())
            }
    }
}
