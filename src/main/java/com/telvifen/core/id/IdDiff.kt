/*
 * Builds a word-level edit script from one Id to another and can later replay it against another
 * pair of Ids. The constructor consumes both word lists from the front and records DeleteWord,
 * AddWord or ConvertWord operations with copied words. canConvert uses up one recorded operation
 * at each position where the words differ.
 */
package com.telvifen.core.id

class IdDiff(from: Id, to: Id) {

    /**
     * Second holds the source word, null for AddWord; third holds the target word, null for
     * DeleteWord.
     */
    private val operations = mutableListOf<Triple<WordOperation, IdWord?, IdWord?>>()

    init {
        buildDiff(from, to)
    }

    private fun buildDiff(from: Id, to: Id) {
        val fromWords = from.idWords.toMutableList()
        val toWords = to.idWords.toMutableList()

        // Example: from [a, b, c] and to [a, c] first drop a; c is then found in from, so b gets
        // DeleteWord, and c drops as equal.
        while (fromWords.isNotEmpty() && toWords.isNotEmpty()) {
            val firstFromWord = fromWords.first()
            val firstToWord = toWords.first()
            if (firstFromWord == firstToWord) {
                fromWords.removeAt(0); toWords.removeAt(0)
            } else {
                // toの先頭語がfrom側に残っていれば、fromの先頭語は削除されたとみなす
                if (firstToWord.hasMatch(fromWords)) {
                    operations.add(Triple(WordOperation.DeleteWord, firstFromWord.copy(), null))
                    fromWords.removeAt(0)
                } else if (firstFromWord.hasMatch(toWords)) {
                    // The from head still occurs later in to, so the to head counts as inserted.
                    operations.add(Triple(WordOperation.AddWord, null, firstToWord.copy()))
                    toWords.removeAt(0)
                } else {
                    // Neither head occurs in the other list, so one replaces the other.
                    operations.add(Triple(WordOperation.ConvertWord, firstFromWord.copy(), firstToWord.copy()))
                    fromWords.removeAt(0)
                    toWords.removeAt(0)
                }
            }
        }
        // Words left after either list empties become deletes, then adds.
        fromWords.forEach { operations.add(Triple(WordOperation.DeleteWord, it.copy(), null)) }
        toWords.forEach { operations.add(Triple(WordOperation.AddWord, null, it.copy())) }
    }

    /** この差分でfromをtoに変換できるか */
    fun canConvert(from: Id, to: Id): Boolean {
        val fromWords = from.idWords.toMutableList()
        val toWords = to.idWords.toMutableList()
        val operationsCp = this.operations.toMutableList()
        while(true){
            if (fromWords.isEmpty() && toWords.isEmpty()) break

            val firstFromWord = fromWords.firstOrNull()
            val firstToWord = toWords.firstOrNull()

            if (firstFromWord == firstToWord) {
                fromWords.removeAt(0); toWords.removeAt(0)
                continue
            }else{
                // Running out of operations at a mismatch means the stored script cannot explain
                // this pair.
                val operation = operationsCp.firstOrNull() ?:return false
                operationsCp.removeAt(0)
                when (operation.first) {
                    WordOperation.ConvertWord -> {
                        if (firstFromWord == null|| firstToWord==null) return false
                        if (operation.second != firstFromWord) return false
                        if (operation.third != firstToWord) return false
                        fromWords.removeAt(0); toWords.removeAt(0)
                    }
                    WordOperation.AddWord -> {
                        if (firstToWord==null) return false
                        if (operation.third != firstToWord) return false
                        toWords.removeAt(0)
                    }
                    WordOperation.DeleteWord -> {
                        if (firstFromWord==null) return false
                        if (operation.second != firstFromWord) return false
                        fromWords.removeAt(0)
                    }

                }
            }
        }
        // The loop only exits with both lists empty, so success depends on every operation having
        // been used.
        return fromWords.isEmpty() && toWords.isEmpty()&& operationsCp.isEmpty()
    }

    enum class WordOperation {
        ConvertWord,
        AddWord,
        DeleteWord;
    }

    override fun toString(): String {
        return operations.joinToString { "(${it.first.name}: ${it.second} => ${it.third} )" }
    }

    /**
     * Besides plain equality, a Number word can match by type alone through the index test on
     * Number words.
     */
    private fun IdWord.hasMatch(list: List<IdWord>): Boolean {
        if (list.contains(this)) return true
        if (this.type == IdWord.WordType.Number) {
            return list.indexOfFirst { it.type == IdWord.WordType.Number } > 0
        }
        return false
    }

}
