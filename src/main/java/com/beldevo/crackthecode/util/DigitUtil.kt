/*
 * Builds the puzzle data: random digit lists and hint items, each a variant of the secret code
 * that keeps a set number of its digits, either well placed or wrongly placed. generateHintItems
 * is the entry point. It picks a fixed sequence of hint kinds by code length and calls the private
 * builders. Each builder starts from a list of nulls as long as the code, drops chosen code digits
 * into allowed positions using randomIndexExcept, then fills the gaps with digits from
 * getRandomNumbers that exclude the code. So the only code digits in a hint are the ones
 * deliberately placed.
 */
package com.beldevo.crackthecode.util

import com.beldevo.crackthecode.model.Item

object DigitUtil {

    /**
     * The pool every random draw comes from; it is only read, and shuffled() returns a new list,
     * so its order stays 0 to 9.
     */
    private val digits = arrayListOf(0,1,2,3,4,5,6,7,8,9)

    /**
     * Numbers will be shuffled.
     * If allow duplicated is false, We will ensure that we never take two element with same value. In other hand,
     * we have a possibility to get two elements with same value.
     * */
    fun getRandomNumbers(n:Int, excludedNumbers:ArrayList<Int> = arrayListOf(),allowDupplicated:Boolean = false) : ArrayList<Int>{
        // Shuffles 0 to 9 and removes excluded digits; with three excluded, randoms holds the
        // other seven in random order, and without duplicates n must not exceed that count because
        // randoms[i] is read up to i = n-1.
        val randoms = digits
            .shuffled()
            .filter {
                !excludedNumbers.contains(it)
            }

        return ArrayList<Int>().also {
            for (i in 0 until n){
                // With duplicates allowed each slot is an independent draw from the remaining
                // digits, so [5, 5] can occur; otherwise slots take successive distinct entries of
                // randoms.
                it.add(
                    if(allowDupplicated)
                        randoms.shuffled().first()
                    else
                        randoms[i]
                )
            }
        }


    }

    /**
     * Returns the hints for a code of 2 to 5 digits, and an empty list for any other length; each
     * branch adds items in a fixed order: one well placed, nothing correct, multi-digit
     * wrong-placed hints, then one-digit wrong-placed hints for code positions 0, 1, 2 and onward.
     */
    fun generateHintItems(codeCount: Int, correctItem:Item) : ArrayList<Item> {

        return when(codeCount){

            2-> {
                val result = ArrayList<Item>(4)
                // randomIndex and its complement feed the two one-wrong-placed hints, so positions
                // 0 and 1 are each covered once, in random order.
                val randomIndex = (0..1).shuffled().first()
                for (index in 0 until 4){
                    if(index == 0) result.add(oneCorrectWellPlacedItem(codeCount, correctItem))
                    if(index == 1) result.add(nothingCorrect(codeCount, correctItem))
                    if(index == 2) result.add(oneCorrectWrongPlaced(codeCount, correctItem, randomIndex))
                    if(index == 3) result.add(oneCorrectWrongPlaced(codeCount, correctItem, if (randomIndex == 0) 1 else 0))
                }
                result
            }

            3 -> {
                val result = ArrayList<Item>(5)
                var wrongPlacedIndex = 0
                for (index in 0 until 5){
                    if(index == 0) result.add(oneCorrectWellPlacedItem(codeCount, correctItem))
                    if(index == 1) result.add(nothingCorrect(codeCount, correctItem))
                    if(index == 2) result.add(twoCorrectWrongPlaced(codeCount, correctItem))
                    // Slots 3 and 4 take code positions 0 and 1; position 2 gets no one-digit hint
                    // because the loop stops at five slots.
                    if(index >= 3 && wrongPlacedIndex < codeCount){
                        result.add(oneCorrectWrongPlaced(codeCount, correctItem, wrongPlacedIndex))
                        wrongPlacedIndex++
                    }

                }
                result
            }

            4 -> {
                val result = ArrayList<Item>(7)
                var wrongPlacedIndex = 0
                for (index in 0 until 7){
                    if(index == 0) result.add(oneCorrectWellPlacedItem(codeCount, correctItem))
                    if(index == 1) result.add(nothingCorrect(codeCount, correctItem))
                    if(index == 2) result.add(twoCorrectWrongPlaced(codeCount, correctItem))
                    if(index == 3) result.add(twoCorrectWrongPlaced(codeCount, correctItem))
                    // Slots 4 to 6 take positions 0, 1 and 2, so a four-digit code gets seven
                    // items and position 3 gets no one-digit hint.
                    if(index >= 4 && wrongPlacedIndex < codeCount){
                        result.add(oneCorrectWrongPlaced(codeCount, correctItem, wrongPlacedIndex))
                        wrongPlacedIndex++
                    }

                }
                result
            }

            5 -> {
                val result = ArrayList<Item>(9)
                var wrongPlacedIndex = 0
                for (index in 0 until 9){
                    if(index == 0) result.add(oneCorrectWellPlacedItem(codeCount, correctItem))
                    if(index == 1) result.add(nothingCorrect(codeCount, correctItem))
                    if(index == 2) result.add(twoCorrectWrongPlaced(codeCount, correctItem))
                    if(index == 3) result.add(twoCorrectWrongPlaced(codeCount, correctItem))
                    if(index == 4) result.add(threeCorrectWrongPlaced(codeCount, correctItem))

                    // Slots 5 to 8 take positions 0 to 3, giving nine items, with position 4 left
                    // without a one-digit hint.
                    if(index >= 5 && wrongPlacedIndex < codeCount){
                        result.add(oneCorrectWrongPlaced(codeCount, correctItem, wrongPlacedIndex))
                        wrongPlacedIndex++
                    }

                }
                result
            }

            else -> {
                arrayListOf()
            }

        }

    }

    /**
     * Moves three code digits, each to a position that is neither its own nor one already filled,
     * and adds codeCount minus 3 digits from outside the code; it needs codeCount of at least 3.
     */
    private fun threeCorrectWrongPlaced(codeCount: Int, correctItem: Item) : Item{
        val result = ArrayList<Int?>()
        correctItem.numbers.toList().shuffled().also {shuffledList->
            shuffledList.forEach { _ ->
                result.add(null)
            }
            val shuffledNumbers = ArrayList(shuffledList)

            // The first three shuffled digits are the ones kept; indexOf finds where each sits in
            // the real code so that position can be avoided.
            val randomNumber1 = shuffledNumbers[0]
            val index1 = correctItem.numbers.indexOf(randomNumber1)
            val randomNumber2 = shuffledNumbers[1]
            val index2 = correctItem.numbers.indexOf(randomNumber2)
            val randomNumber3 = shuffledNumbers[2]
            val index3 = correctItem.numbers.indexOf(randomNumber3)

            val maxIndex = codeCount-1

            val randomIndex1 = randomIndexExcept(maxIndex, arrayListOf(index1))
            result[randomIndex1] = randomNumber1

            // Excluding randomIndex1 stops the second digit from overwriting the first; the third
            // call excludes both earlier slots the same way.
            val randomIndex2 = randomIndexExcept(maxIndex, arrayListOf(index2, randomIndex1))
            result[randomIndex2] = randomNumber2

            val randomIndex3 = randomIndexExcept(maxIndex, arrayListOf(index3, randomIndex2, randomIndex1))
            result[randomIndex3] = randomNumber3

            // Fills the remaining nulls left to right from non-code digits; for a five-digit code
            // with slots 0, 2 and 3 taken, slots 1 and 4 receive two fresh digits.
            val randomListExcept3Digit = ArrayList(getRandomNumbers(codeCount-3, shuffledNumbers))
            for (i in 0 until result.size){
                if(result[i] == null){
                    result[i] = randomListExcept3Digit.first()
                    randomListExcept3Digit.removeAt(0)
                }
            }
        }

        // Every slot is filled by now, so filterNotNull keeps all codeCount entries.
        return Item(Item.ItemType.THREE_CORRECT_WRONG_PLACED, ArrayList(result.filterNotNull()))
    }

    /**
     * Works like the three-digit builder, with two moved code digits and codeCount minus 2 outside
     * digits; for example, code 3 8 5 can become 8 6 3.
     */
    private fun twoCorrectWrongPlaced(codeCount: Int, correctItem: Item) : Item{
        val result = ArrayList<Int?>()
        correctItem.numbers.toList().shuffled().also {shuffledList->
            shuffledList.forEach { _ ->
                result.add(null)
            }
            val shuffledNumbers = ArrayList(shuffledList)

            val randomNumber1 = shuffledNumbers[0]
            val index1 = correctItem.numbers.indexOf(randomNumber1)
            val randomNumber2 = shuffledNumbers[1]
            val index2 = correctItem.numbers.indexOf(randomNumber2)

            val maxIndex = codeCount-1

            val randomIndex1 = randomIndexExcept(maxIndex, arrayListOf(index1))
            result[randomIndex1] = randomNumber1

            val randomIndex2 = randomIndexExcept(maxIndex, arrayListOf(index2, randomIndex1))
            result[randomIndex2] = randomNumber2

            val randomListExcept2Digit = ArrayList(getRandomNumbers(codeCount-2, ArrayList(shuffledList)))
            for (i in 0 until result.size){
                if(result[i] == null){
                    result[i] = randomListExcept2Digit.first()
                    randomListExcept2Digit.removeAt(0)
                }
            }

        }

        return Item(Item.ItemType.TWO_CORRECT_WRONG_PLACED, ArrayList(result.filterNotNull()))
    }

    // Picks a random index in 0..maxIndex that is not in exceptValue
    private fun randomIndexExcept(maxIndex:Int, exceptValue:ArrayList<Int>) : Int{
        // Draws uniformly from 0..maxIndex and recurses on a hit, so at least one index must
        // remain outside exceptValue; for a two-digit code with one exclusion, only one index is
        // left.
        val randomIndex = (0..maxIndex).shuffled().first()
        if(exceptValue.contains(randomIndex)) return randomIndexExcept(maxIndex, exceptValue)
        return randomIndex
    }

    /**
     * Moves the code digit at wrongPlacedIndex to any other position and fills the other codeCount
     * minus 1 slots with non-code digits; for example, code 2 9 4 with index 1 puts 9 at slot 0 or
     * 2.
     */
    private fun oneCorrectWrongPlaced(codeCount: Int, correctItem: Item, wrongPlacedIndex:Int) : Item{
        val result = ArrayList<Int?>()
        correctItem.numbers.also {
            it.forEach { _ ->
                result.add(null)
            }

            val randomNumber1 = it[wrongPlacedIndex]
            // indexOf returns the first match, which equals wrongPlacedIndex when the code digits
            // are distinct.
            val index1 = correctItem.numbers.indexOf(randomNumber1)

            val maxIndex = codeCount-1

            val randomIndex1 = randomIndexExcept(maxIndex, arrayListOf(index1))

            result[randomIndex1] = randomNumber1

            val randomListExcept1Digit = ArrayList(getRandomNumbers(maxIndex, ArrayList(it)))
            for (i in 0 until result.size){
                if(result[i] == null){
                    result[i] = randomListExcept1Digit.first()
                    randomListExcept1Digit.removeAt(0)
                }
            }

        }
        return Item(Item.ItemType.ONE_CORRECT_WRONG_PLACED, ArrayList(result.filterNotNull()))
    }

    /**
     * Produces codeCount digits, none of them in the code.
     */
    private fun nothingCorrect(codeCount: Int, correctItem:Item) : Item{
        val copyOfCorrectItem = ArrayList(correctItem.numbers)
        return Item(Item.ItemType.NOTHING_CORRECT, getRandomNumbers(codeCount, copyOfCorrectItem))
    }

    /**
     * Keeps one randomly chosen code digit at its own position and fills the rest with non-code
     * digits; for example, code 4 7 1 choosing 7 gives x 7 y, with x and y outside 4, 7 and 1.
     */
    private fun oneCorrectWellPlacedItem(codeCount: Int, correctItem:Item) : Item{
    val result = ArrayList<Int?>()
    correctItem.numbers.shuffled().also {shuffledCorrectList->
        shuffledCorrectList.forEach { _ ->
            result.add(null)
        }
        val randomNumber = shuffledCorrectList.first()
        val index = correctItem.numbers.indexOf(randomNumber)
        if(index in 0 until result.size) result[index] = randomNumber

        ArrayList(getRandomNumbers(codeCount-1, ArrayList(shuffledCorrectList))).also {
            for (i in 0 until result.size){
                if(result[i] == null){
                    result[i] = it.first()
                    it.removeAt(0)
                }
            }
        }
    }
    return Item(Item.ItemType.ONE_WELL_CORRECT, ArrayList(result.filterNotNull()))
}

    /**
     * Drops nulls and duplicates while keeping first-seen order, so [3, null, 5, 3] gives {3, 5}.
     */
    fun arrayListToSet(arrayList: ArrayList<Int?>) : Set<Int>{
        return LinkedHashSet<Int>().also {
            arrayList.forEach { item->
                if(item != null) it.add(item)
            }
        }
    }

}
