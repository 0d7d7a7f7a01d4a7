/*
 * Models one puzzle clue: a list of digits and a type that says how many of them appear in the
 * secret code and whether they are in the same position. isValid tests a candidate code against
 * that rule by intersecting the two lists and comparing the indices of the shared digits. Each
 * type also carries a string resource for its text.
 */
package com.beldevo.crackthecode.model

import com.beldevo.crackthecode.R
import java.io.Serializable

class Item(
        val type: ItemType,
        val numbers: ArrayList<Int> = ArrayList()
) : Serializable {
    /**
     * QUESTION reuses the ONE_WELL_CORRECT text, but isValid rejects it through the else branch.
     */
    enum class ItemType(val textId: Int) {
        QUESTION(R.string.one_well_correct),
        ONE_WELL_CORRECT(R.string.one_well_correct),
        ONE_CORRECT_WRONG_PLACED(R.string.one_correct_wrong_placed),
        TWO_CORRECT_WRONG_PLACED(R.string.two_correct_wrong_placed),
        THREE_CORRECT_WRONG_PLACED(R.string.three_correct_wrong_placed),
        NOTHING_CORRECT(R.string.nothing_correct)
    }

    // Checks whether the given code satisfies this clue
    fun isValid(target: ArrayList<Int> = ArrayList()): Boolean {
        // A branch whose size or position test fails falls out of the when to the final return
        // false.
        when (type) {
            ItemType.ONE_WELL_CORRECT -> {
                (target intersect numbers).apply {
                    if (size == 1 && numbers.indexOf(first()) == target.indexOf(first())) {
                        return true
                    }
                }
            }
            ItemType.ONE_CORRECT_WRONG_PLACED -> {
                (target intersect numbers).apply {
                    if (size == 1 && numbers.indexOf(first()) != target.indexOf(first())) {
                        return true
                    }
                }
            }
            ItemType.TWO_CORRECT_WRONG_PLACED -> {
                (target intersect numbers).apply {
                    if (size == 2) {
                        repeat(size) {
                            val element = elementAt(it)
                            // indexOf finds the first occurrence. For numbers [6,1,4] and target
                            // [4,6,0], 4 sits at index 0 against 2 and 6 at 1 against 0, so
                            // neither is in place and the clue holds.
                            if (target.indexOf(element) == numbers.indexOf(element)) {
                                return false
                            }
                        }
                        return true
                    }
                }
            }
            ItemType.THREE_CORRECT_WRONG_PLACED -> {
                (target intersect numbers).apply {
                    if (size == 3) {
                        repeat(size) {
                            val element = elementAt(it)
                            if (target.indexOf(element) == numbers.indexOf(element)) {
                                return false
                            }
                        }
                        return true
                    }
                }
            }
            ItemType.NOTHING_CORRECT -> {
                return (target intersect numbers).isEmpty()
            }
            else -> {
                return false
            }
        }
        return false
    }

}
